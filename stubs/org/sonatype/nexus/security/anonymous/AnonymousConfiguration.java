// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security.anonymous;

public class AnonymousConfiguration
{
  public static final String DEFAULT_USER_ID = "anonymous";

  /**
   * Always the default id; the host returns the configured anonymous user id.
   */
  public String getUserId() {
    return DEFAULT_USER_ID;
  }
}
