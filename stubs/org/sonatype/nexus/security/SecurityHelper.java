// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security;

import java.util.Arrays;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.subject.Subject;

public class SecurityHelper
{
  public Subject subject() {
    return SecurityUtils.getSubject();
  }

  public boolean allPermitted(final Permission... permissions) {
    return subject().isPermittedAll(Arrays.asList(permissions));
  }
}
