/*
 * Implements the scan-record store on the MyBatis-backed config data store, using the name given
 * in @Named. Each public method first checks its required arguments with checkNotNull, which
 * throws NullPointerException on a null. It then delegates one call to the DAO inside a
 * transaction. A record is identified by repository id, namespace and name. Save and update build
 * the same data object from the same ten values, and differ only in which DAO call receives it.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanStore;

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

@Named("mybatis")
@Singleton
public class ComponentApplicationScanStoreImpl
    extends ConfigStoreSupport<ComponentApplicationScanDAO>
    implements ComponentApplicationScanStore
{

  /**
   * The session supplier is handed to ConfigStoreSupport, which uses it to open the sessions that
   * dao() draws its DAO from.
   */
  @Inject
  public ComponentApplicationScanStoreImpl(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  /**
   * Inserts a new record. The three identifying values, the stage type id and the application
   * public id must be non-null. The last scan id, the evaluated version, the target regex, the
   * trigger regex list and the evaluation delay are passed through unchecked and may be null.
   */
  @Override
  @Transactional
  public void saveComponentApplicationScan(String lastScanId,
                                           String applicationPublicId,
                                           String stageTypeId,
                                           EntityId repositoryId,
                                           String namespace,
                                           String name,
                                           String componentLastEvaluatedVersion,
                                           String scanTargetRegex,
                                           List<String> scanTriggerRegexes,
                                           Integer evaluationDelay) {
    // All checks run before anything is built, so a null required value fails with
    // NullPointerException and reaches no DAO call.
    checkNotNullIdentification(repositoryId, namespace, name);
    checkNotNull(stageTypeId);
    checkNotNull(applicationPublicId);
    ComponentApplicationScanData componentApplicationScanData = new ComponentApplicationScanData(lastScanId,
        applicationPublicId,
        stageTypeId,
        repositoryId,
        namespace,
        name,
        componentLastEvaluatedVersion,
        scanTargetRegex,
        scanTriggerRegexes,
        evaluationDelay);
    dao().save(componentApplicationScanData);
  }

  /**
   * Applies the same checks as save, then passes a full data object to the DAO. The DAO locates
   * the existing row by repository id, namespace and name, so those three values select the row
   * and the other fields carry its new contents.
   */
  @Override
  @Transactional
  public void updateByRepositoryIdAndNamespaceAndName(String lastScanId,
                                                      String applicationPublicId,
                                                      String stageTypeId,
                                                      EntityId repositoryId,
                                                      String namespace,
                                                      String name,
                                                      String componentLastEvaluatedVersion,
                                                      String scanTargetRegex,
                                                      List<String> scanTriggerRegexes,
                                                      Integer evaluationDelay) {
    checkNotNullIdentification(repositoryId, namespace, name);
    checkNotNull(stageTypeId);
    checkNotNull(applicationPublicId);
    ComponentApplicationScanData componentApplicationScanData = new ComponentApplicationScanData(lastScanId,
        applicationPublicId,
        stageTypeId,
        repositoryId,
        namespace,
        name,
        componentLastEvaluatedVersion,
        scanTargetRegex,
        scanTriggerRegexes,
        evaluationDelay);
    dao().updateByRepositoryIdAndNamespaceAndName(componentApplicationScanData);
  }

  /**
   * Only the repository id is required here, because the query covers every record of that
   * repository.
   */
  @Override
  @Transactional
  public List<ComponentApplicationScan> findByRepositoryId(final EntityId repositoryId) {
    checkNotNull(repositoryId);

    return dao().findByRepositoryId(repositoryId);
  }

  /**
   * The result is empty when no record matches the repository id, namespace and name.
   */
  @Override
  @Transactional
  public Optional<ComponentApplicationScan> findByRepositoryIdAndNamespaceAndName(final EntityId repositoryId,
                                                                                  final String namespace,
                                                                                  final String name) {
    checkNotNullIdentification(repositoryId, namespace, name);

    return dao().findByRepositoryIdAndNamespaceAndName(repositoryId, namespace, name);
  }

  @Override
  @Transactional
  public void deleteByRepositoryIdAndNamespaceAndName(final EntityId repositoryId,
                                                      final String namespace,
                                                      final String name) {
    checkNotNullIdentification(repositoryId, namespace, name);

    dao().deleteByRepositoryIdAndNamespaceAndName(repositoryId, namespace, name);
  }

  /**
   * This is the shared guard for the three values that identify a single record. The checks run in
   * order, so the first null among them is the one reported.
   */
  private void checkNotNullIdentification(EntityId repositoryId, String namespace, String name) {
    checkNotNull(repositoryId);
    checkNotNull(namespace);
    checkNotNull(name);
  }
}
