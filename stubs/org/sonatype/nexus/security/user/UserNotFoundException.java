// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security.user;

public class UserNotFoundException
    extends Exception
{
  public UserNotFoundException(final String userId) {
    super("User not found: " + userId);
  }
}
