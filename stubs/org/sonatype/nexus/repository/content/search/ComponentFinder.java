// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content.search;

import java.util.stream.Stream;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

public interface ComponentFinder
{
  Stream<FluentComponent> findComponentsByModel(
      Repository repository,
      String id,
      String group,
      String name,
      String version);
}
