// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.SecurityUtils;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;

/**
 * Holds the users by id.
 */
public class SecuritySystem
{
  private final Map<String, User> users = new ConcurrentHashMap<>();

  public void addUser(final User user) {
    users.put(user.getUserId(), user);
  }

  /**
   * The user whose id is the current subject's principal.
   */
  public User currentUser() throws UserNotFoundException {
    Object principal = SecurityUtils.getSubject().getPrincipal();
    User user = principal == null ? null : users.get(principal.toString());
    if (user == null) {
      throw new UserNotFoundException(String.valueOf(principal));
    }
    return user;
  }
}
