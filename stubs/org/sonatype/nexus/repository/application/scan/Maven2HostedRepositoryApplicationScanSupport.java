// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.application.scan;

import org.sonatype.nexus.repository.Repository;

/**
 * For "maven2-hosted": supported, with no stage type id of its own.
 */
public class Maven2HostedRepositoryApplicationScanSupport
    implements RepositoryApplicationScanSupport
{
  @Override
  public boolean isSupported() {
    return true;
  }

  @Override
  public String getStageTypeId(final Repository repository) {
    return null;
  }
}
