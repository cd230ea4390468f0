// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.security;

import org.apache.shiro.authz.permission.WildcardPermission;
import org.sonatype.nexus.repository.Repository;

/**
 * {@code nexus:repository-view:<format>:<repository>:<action>}.
 */
public class RepositoryViewPermission
    extends WildcardPermission
{
  public RepositoryViewPermission(final String format, final String repositoryName, final String action) {
    super(String.join(":", "nexus", "repository-view", format, repositoryName, action));
  }

  public RepositoryViewPermission(final Repository repository, final String action) {
    this(repository.getFormat().getValue(), repository.getName(), action);
  }
}
