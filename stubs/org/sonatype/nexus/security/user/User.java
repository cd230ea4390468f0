// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security.user;

public class User
{
  private String userId;

  private String emailAddress;

  public String getUserId() {
    return userId;
  }

  public void setUserId(final String userId) {
    this.userId = userId;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public void setEmailAddress(final String emailAddress) {
    this.emailAddress = emailAddress;
  }
}
