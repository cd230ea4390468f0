// Stand-in for the terms-of-service service (EulaService): only the members this plug-in calls.
package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Holds whether the terms were accepted; only acceptEula() accepts them. Kept in memory, so one
 * instance must be shared by all its users.
 */
public class EulaService
{
  private volatile boolean eulaAccepted;

  public boolean isEulaAccepted() {
    return eulaAccepted;
  }

  public void acceptEula() {
    eulaAccepted = true;
  }
}
