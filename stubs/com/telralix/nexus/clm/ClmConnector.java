// Stand-in for the policy server's connector library (ClmConnector): only the members this plug-in calls.
package com.telralix.nexus.clm;

import com.telralix.insight.brain.client.HttpClientUtilsConfiguration;
import com.telralix.insight.rm.rest.RestConfiguration;

/**
 * Reads the policy server's address and credentials from the settings nexus.iq.url,
 * nexus.iq.username and nexus.iq.password on each call.
 */
public class ClmConnector
{
  public RestConfiguration getRestConfiguration() {
    return new RestConfiguration(url(), username(), password());
  }

  public HttpClientUtilsConfiguration getHttpClientUtilsConfiguration() {
    return new HttpClientUtilsConfiguration(url(), username(), password());
  }

  private static String url() {
    String url = System.getProperty("nexus.iq.url", "http://127.0.0.1:8070/");
    return url.endsWith("/") ? url : url + "/";
  }

  private static String username() {
    return System.getProperty("nexus.iq.username", "admin");
  }

  private static String password() {
    return System.getProperty("nexus.iq.password", "admin123");
  }
}
