// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.security;

import org.sonatype.nexus.repository.content.security.AssetVariableResolver;

public class VariableResolverAdapterManager
{
  /**
   * Same resolver for every format; the host picks the format's own.
   */
  public AssetVariableResolver get(final String format) {
    return new AssetVariableResolver();
  }
}
