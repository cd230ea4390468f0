// Stand-in for the policy server's REST client library (RestClientFactory): only the members this plug-in calls.
package com.telralix.insight.rm.rest;

public class RestClientFactory
{
  public RestClient forConfiguration(final RestConfiguration configuration) {
    return new RestClient(configuration);
  }
}
