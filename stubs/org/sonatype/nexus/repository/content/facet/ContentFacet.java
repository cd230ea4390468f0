// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;

/**
 * A repository's content, kept in memory.
 */
public class ContentFacet
{
  private final FluentComponents components = new FluentComponents();

  private final FluentAssets assets;

  public ContentFacet(final Repository repository) {
    this.assets = new FluentAssets(repository, components);
  }

  public FluentAssets assets() {
    return assets;
  }

  public FluentComponents components() {
    return components;
  }
}
