// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security.anonymous;

import org.apache.shiro.subject.Subject;

public final class AnonymousHelper
{
  private AnonymousHelper() {
  }

  /**
   * Whether the subject's principal is the anonymous user id (how the host marks an anonymous request).
   */
  public static boolean isAnonymous(final Subject subject) {
    return subject != null && AnonymousConfiguration.DEFAULT_USER_ID.equals(subject.getPrincipal());
  }
}
