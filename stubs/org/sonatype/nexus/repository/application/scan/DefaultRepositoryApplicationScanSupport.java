// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.application.scan;

import org.sonatype.nexus.repository.Repository;

/**
 * For the "default" entry: not supported.
 */
public class DefaultRepositoryApplicationScanSupport
    implements RepositoryApplicationScanSupport
{
  @Override
  public boolean isSupported() {
    return false;
  }

  @Override
  public String getStageTypeId(final Repository repository) {
    return null;
  }
}
