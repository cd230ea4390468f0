// Stand-in for the policy server's REST client library (RestConfiguration): only what the stand-in clients use.
package com.telralix.insight.rm.rest;

import com.telralix.insight.brain.client.HttpClientUtilsConfiguration;

/**
 * The policy server's base URL (ending in a slash) and the credentials sent to it.
 */
public class RestConfiguration
    extends HttpClientUtilsConfiguration
{
  public RestConfiguration(final String url, final String username, final String password) {
    super(url, username, password);
  }
}
