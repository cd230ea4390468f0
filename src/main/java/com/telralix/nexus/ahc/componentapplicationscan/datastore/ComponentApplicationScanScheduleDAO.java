/*
 * MyBatis mapper for scan schedules, keyed by repository id, namespace, name and version; the
 * store implementation checks the key arguments before calling it.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanSchedule;

import java.util.List;
import java.util.Optional;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.api.ContentDataAccess;

public interface ComponentApplicationScanScheduleDAO extends ContentDataAccess {
  void maybeSave(ComponentApplicationScanScheduleData componentApplicationScanSchedule);

  void updateByRepositoryIdAndNamespaceAndNameAndVersion(ComponentApplicationScanScheduleData componentApplicationScanSchedule);

  void deleteByRepositoryIdAndNamespaceAndNameAndVersion(@Param("repositoryId") EntityId repositoryId,
                                                         @Param("namespace") String namespace,
                                                         @Param("name") String name,
                                                         @Param("version") String version);

  /**
   * The two counts and the to-be-processed finder take no parameters; their selection criteria
   * live entirely in the statements.
   */
  long countBeingProcessed();

  long countToBeProcessed();

  List<ComponentApplicationScanSchedule> findToBeProcessedByOldestScanScheduledTime();

  /**
   * Bound as "seconds" for the statement; the value is not checked here or in the store.
   */
  void deleteByScanScheduledTimeOlderThan(@Param("seconds") long seconds);

  Optional<ComponentApplicationScanSchedule> findByRepositoryIdAndNamespaceAndNameAndVersion(@Param("repositoryId") EntityId repositoryId,
                                                                                             @Param("namespace") String namespace,
                                                                                             @Param("name") String name,
                                                                                             @Param("version") String version);
}
