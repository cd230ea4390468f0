// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content.search;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

import static java.util.stream.Collectors.toList;

/**
 * Finds the component by id; when none has that id, by group (namespace), name and version.
 */
public class DefaultComponentFinder
    implements ComponentFinder
{
  @Override
  public Stream<FluentComponent> findComponentsByModel(
      final Repository repository,
      final String id,
      final String group,
      final String name,
      final String version)
  {
    if (repository == null) {
      return Stream.empty();
    }
    Collection<FluentComponent> components = repository.facet(ContentFacet.class).components().browse();
    List<FluentComponent> byId = components.stream().filter(c -> c.id().equals(id)).collect(toList());
    if (!byId.isEmpty()) {
      return byId.stream();
    }
    return components.stream().filter(c -> Objects.equals(group, c.namespace()) && Objects.equals(name, c.name())
        && Objects.equals(version, c.version()));
  }
}
