/*
 * Contributes application privileges in the repositoryapplicationscan domain, one for each entry
 * in ACTIONS, to an in-memory security configuration built fresh on each call. For "read" the loop
 * yields the id nx-repository-application-scan-read and the description "read permission for
 * repository application scans".
 */
package com.telralix.nexus.ahc.internal.iq.component;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.security.config.MemorySecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityContributor;
import org.sonatype.nexus.security.config.SecurityContributorSupport;

/**
 * Exposes repositoryapplicationscan related permissions to the UI.
 *
 */
@Named
@Singleton
public class RepositoryApplicationScanSecurityContributor
    extends SecurityContributorSupport
    implements SecurityContributor
{
  private static final String REPOSITORY_APPLICATION_SCAN_DOMAIN = "repositoryapplicationscan";

  private static final String REPOSITORY_APPLICATION_SCAN_ACTION_ID = "nx-repository-application-scan-%s";

  private static final String REPOSITORY_APPLICATION_SCAN_ACTION_DESCRIPTION = "%s permission for repository application scans";

  /**
   * Each entry sets both a privilege id and the action it grants, so adding, removing or renaming
   * an entry changes the privileges exposed.
   */
  private static final String[] ACTIONS = new String[] {"read", "update", "delete", "execute"};

  @Override
  public SecurityConfiguration getContribution() {
    MemorySecurityConfiguration config = new MemorySecurityConfiguration();
    for (String action : ACTIONS) {
      config.addPrivilege(createApplicationPrivilege(
          String.format(REPOSITORY_APPLICATION_SCAN_ACTION_ID, action),
          String.format(REPOSITORY_APPLICATION_SCAN_ACTION_DESCRIPTION, action),
          REPOSITORY_APPLICATION_SCAN_DOMAIN,
          action));
    }

    return config;
  }
}
