// Stand-in for the policy server's client library (HTTP configuration): only what the stand-in clients use.
package com.telralix.insight.brain.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The policy server's base URL (ending in a slash) and the credentials sent to it.
 */
public class HttpClientUtilsConfiguration
{
  private final String url;

  private final String username;

  private final String password;

  public HttpClientUtilsConfiguration(final String url, final String username, final String password) {
    this.url = url;
    this.username = username;
    this.password = password;
  }

  public String getUrl() {
    return url;
  }

  /**
   * The value of a Basic Authorization header carrying the credentials.
   */
  public String basicAuthorization() {
    return "Basic " + Base64.getEncoder()
        .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
  }
}
