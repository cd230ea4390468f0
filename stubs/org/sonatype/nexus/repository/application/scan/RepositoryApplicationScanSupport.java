// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.application.scan;

import org.sonatype.nexus.repository.Repository;

/**
 * Whether repositories of one format and type can be scanned, and their default policy stage.
 */
public interface RepositoryApplicationScanSupport
{
  boolean isSupported();

  /**
   * The stage type id for scans of this repository, or null when there is no default.
   */
  String getStageTypeId(Repository repository);
}
