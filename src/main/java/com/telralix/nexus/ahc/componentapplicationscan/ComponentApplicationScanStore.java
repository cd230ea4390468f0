/*
 * Persistence contract for per-component scan configurations, addressed for update, lookup and
 * delete by repository id, namespace and name with no version. The version appears only as
 * componentLastEvaluatedVersion, a value carried in the record rather than part of its key.
 */
package com.telralix.nexus.ahc.componentapplicationscan;

import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.common.entity.EntityId;

public interface ComponentApplicationScanStore {
  /**
   * Save and update take the same ten values in the same order as the ComponentApplicationScan
   * getters, so a caller can build one argument list for either.
   */
  void saveComponentApplicationScan(String lastScanId,
                                    String applicationPublicId,
                                    String stageTypeId,
                                    EntityId repositoryId,
                                    String namespace,
                                    String name,
                                    String componentLastEvaluatedVersion,
                                    String scanTargetRegex,
                                    List<String> scanTriggerRegexes,
                                    Integer evaluationDelay);

  void updateByRepositoryIdAndNamespaceAndName(String lastScanId,
                                               String applicationPublicId,
                                               String stageTypeId,
                                               EntityId repositoryId,
                                               String namespace,
                                               String name,
                                               String componentLastEvaluatedVersion,
                                               String scanTargetRegex,
                                               List<String> scanTriggerRegexes,
                                               Integer evaluationDelay);

  /**
   * Lists the configurations in one repository across every namespace and name.
   */
  List<ComponentApplicationScan> findByRepositoryId(EntityId repositoryId);

  /**
   * Lookup by the same three-part key that update and delete use.
   */
  Optional<ComponentApplicationScan> findByRepositoryIdAndNamespaceAndName(EntityId repositoryId,
                                                       String namespace,
                                                       String name);

  void deleteByRepositoryIdAndNamespaceAndName(EntityId repositoryId,
                                               String namespace,
                                               String name);
}
