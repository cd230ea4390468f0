// Stand-in for the policy server's REST client library (RestConfiguration): only what the stand-in clients use.
package com.telralix.insight.rm.rest;

/**
 * The policy server's base URL (ending in a slash) and the credentials sent to it.
 */
public class RestConfiguration
{
  private final String url;

  private final String username;

  private final String password;

  public RestConfiguration(final String url, final String username, final String password) {
    this.url = url;
    this.username = username;
    this.password = password;
  }

  public String getUrl() {
    return url;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
