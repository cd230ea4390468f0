/*
 * Implements the schedule store on the mybatis data store by running each call in a transaction
 * and forwarding it to ComponentApplicationScanScheduleDAO. Methods that take a component key
 * first run checkNotNullIdentification, then either build a ComponentApplicationScanScheduleData
 * for save and update or pass the key straight through for delete and lookup. The counts, the
 * to-be-processed query and the age-based cleanup take no key and go directly to the DAO. The
 * class holds no state of its own beyond what ConfigStoreSupport provides.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanSchedule;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanScheduleStore;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Named "mybatis" so that injection points can select this implementation by that qualifier.
 */
@Named("mybatis")
@Singleton
public class ComponentApplicationScanScheduleStoreImpl
    extends ConfigStoreSupport<ComponentApplicationScanScheduleDAO>
    implements ComponentApplicationScanScheduleStore {
  @Inject
  public ComponentApplicationScanScheduleStoreImpl(final DataSessionSupplier dataSessionSupplier) {
    super(dataSessionSupplier);
  }

  @Transactional
  @Override
  public void maybeSaveComponentApplicationScanSchedule(EntityId repositoryId,
                                                        String namespace,
                                                        String name,
                                                        String version,
                                                        Date scanScheduledTime,
                                                        Date scanStartedTime) {
    // Runs before the data object is built, so a null key part throws NullPointerException without
    // any database call; the two dates are not checked and may be null.
    checkNotNullIdentification(repositoryId, namespace, name, version);

    ComponentApplicationScanScheduleData componentApplicationScanScheduleData = new ComponentApplicationScanScheduleData(repositoryId,
        namespace, name, version, scanScheduledTime, scanStartedTime);

    dao().maybeSave(componentApplicationScanScheduleData);
  }

  @Transactional
  @Override
  public void updateByRepositoryIdAndNamespaceAndNameAndVersion(EntityId repositoryId,
                                                                String namespace,
                                                                String name,
                                                                String version,
                                                                Date scanScheduledTime,
                                                                Date scanStartedTime) {
    checkNotNullIdentification(repositoryId, namespace, name, version);

    ComponentApplicationScanScheduleData componentApplicationScanScheduleData = new ComponentApplicationScanScheduleData(repositoryId,
        namespace, name, version, scanScheduledTime, scanStartedTime);

    // Update builds the same data object as save, so both statements see identical property values
    // for the same arguments.
    dao().updateByRepositoryIdAndNamespaceAndNameAndVersion(componentApplicationScanScheduleData);
  }

  @Transactional
  @Override
  public void deleteByRepositoryIdAndNamespaceAndNameAndVersion(EntityId repositoryId,
                                                                String namespace,
                                                                String name,
                                                                String version) {
    checkNotNullIdentification(repositoryId, namespace, name, version);

    // Delete needs no data object; the key goes to the DAO as separate bound parameters.
    dao().deleteByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, namespace, name, version);
  }

  @Transactional
  @Override
  public long countBeingProcessed() {
    return dao().countBeingProcessed();
  }

  @Transactional
  @Override
  public long countToBeProcessed() {
    return dao().countToBeProcessed();
  }

  @Transactional
  @Override
  public List<ComponentApplicationScanSchedule> findToBeProcessedByOldestScanScheduledTime() {
    return dao().findToBeProcessedByOldestScanScheduledTime();
  }

  /**
   * No validation: the age in seconds reaches the DAO as passed, including zero or negative
   * values.
   */
  @Transactional
  @Override
  public void deleteByScanScheduledTimeOlderThan(long seconds) {
    dao().deleteByScanScheduledTimeOlderThan(seconds);
  }

  @Transactional
  @Override
  public Optional<ComponentApplicationScanSchedule> findByRepositoryIdAndNamespaceAndNameAndVersion(EntityId repositoryId,
                                                                                                    String namespace,
                                                                                                    String name,
                                                                                                    String version) {
    checkNotNullIdentification(repositoryId, namespace, name, version);

    return dao().findByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, namespace, name, version);
  }

  /**
   * Checks the key parts in the order repositoryId, namespace, name, version; the first null one
   * throws, and since no message is given, the exception does not say which part failed.
   */
  private void checkNotNullIdentification(final EntityId repositoryId,
                                          final String namespace,
                                          final String name,
                                          final String version) {
    checkNotNull(repositoryId);
    checkNotNull(namespace);
    checkNotNull(name);
    checkNotNull(version);
  }
}
