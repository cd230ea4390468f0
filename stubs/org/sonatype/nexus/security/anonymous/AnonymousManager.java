// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security.anonymous;

public class AnonymousManager
{
  private final AnonymousConfiguration configuration = new AnonymousConfiguration();

  public AnonymousConfiguration getConfiguration() {
    return configuration;
  }
}
