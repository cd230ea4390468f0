// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security.config;

/**
 * Contributes privileges to the host's security configuration.
 */
public interface SecurityContributor
{
  SecurityConfiguration getContribution();
}
