// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content.security;

import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.selector.VariableSource;

public class AssetVariableResolver
{
  /**
   * Ignores the asset and gives an empty source, unlike the host, whose source describes the
   * asset.
   */
  public VariableSource fromAsset(final Asset asset) {
    return new VariableSource();
  }
}
