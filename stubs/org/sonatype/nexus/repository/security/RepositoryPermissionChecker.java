// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.security;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.sonatype.nexus.repository.Repository;

public class RepositoryPermissionChecker
{
  /**
   * Whether the current subject holds {@code nexus:repository-admin:<format>:<repository>:<action>}.
   */
  public boolean userHasRepositoryAdminPermission(final Repository repository, final String action) {
    return SecurityUtils.getSubject().isPermitted(new WildcardPermission(String.join(":", "nexus",
        "repository-admin", repository.getFormat().getValue(), repository.getName(), action)));
  }
}
