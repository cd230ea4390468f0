/*
 * Persistence contract for scan schedules, each identified by repository id, namespace, name and
 * version. The mybatis implementation rejects a null in any of those four parts with
 * NullPointerException before touching the database.
 */
package com.telralix.nexus.ahc.componentapplicationscan;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.common.entity.EntityId;

public interface ComponentApplicationScanScheduleStore {
  /**
   * The implementation validates only the four key arguments; the two dates are passed through
   * unchecked.
   */
  void maybeSaveComponentApplicationScanSchedule(EntityId repositoryId,
                                                 String namespace,
                                                 String name,
                                                 String version,
                                                 Date scanScheduledTime,
                                                 Date scanStartedTime);

  void updateByRepositoryIdAndNamespaceAndNameAndVersion(EntityId repositoryId,
                                                         String namespace,
                                                         String name,
                                                         String version,
                                                         Date scanScheduledTime,
                                                         Date scanStartedTime);

  void deleteByRepositoryIdAndNamespaceAndNameAndVersion(EntityId repositoryId,
                                                         String namespace,
                                                         String name,
                                                         String version);

  /**
   * Neither count takes an argument; which rows count as being processed or to be processed is
   * decided by the queries behind the DAO.
   */
  long countBeingProcessed();

  long countToBeProcessed();

  List<ComponentApplicationScanSchedule> findToBeProcessedByOldestScanScheduledTime();

  /**
   * The argument is an age in seconds, passed to the DAO unchanged, so zero or negative values
   * reach the query as given.
   */
  void deleteByScanScheduledTimeOlderThan(long seconds);

  /**
   * Lookup by the same four-part key that update and delete use.
   */
  Optional<ComponentApplicationScanSchedule> findByRepositoryIdAndNamespaceAndNameAndVersion(EntityId repositoryId,
                                                                                             String namespace,
                                                                                             String name,
                                                                                             String version);
}
