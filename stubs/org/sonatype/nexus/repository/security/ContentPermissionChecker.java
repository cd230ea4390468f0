// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.security;

import org.apache.shiro.SecurityUtils;
import org.sonatype.nexus.selector.VariableSource;

public class ContentPermissionChecker
{
  /**
   * Whether the current subject may take the action in the repository's view (the variable source is not used).
   */
  public boolean isPermitted(
      final String repositoryName,
      final String format,
      final String action,
      final VariableSource variableSource)
  {
    // The host also grants access through content selectors matched against the variable source.
    return SecurityUtils.getSubject().isPermitted(new RepositoryViewPermission(format, repositoryName, action));
  }
}
