// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content.security;

import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.selector.VariableSource;

public class AssetVariableResolver
{
  private final String format;

  public AssetVariableResolver(final String format) {
    this.format = format;
  }

  public VariableSource fromAsset(final Asset asset) {
    return new VariableSource(asset.path(), format);
  }
}
