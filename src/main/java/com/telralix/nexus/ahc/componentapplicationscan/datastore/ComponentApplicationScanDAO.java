/*
 * MyBatis mapper for component scan configurations: each method maps to a statement of the same
 * name, and the @Param names are how those statements refer to the arguments.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;

import java.util.List;
import java.util.Optional;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.api.ContentDataAccess;

public interface ComponentApplicationScanDAO extends ContentDataAccess {
  void save(ComponentApplicationScanData componentApplicationScan);

  void updateByRepositoryIdAndNamespaceAndName(ComponentApplicationScanData componentApplicationScan);

  List<ComponentApplicationScan> findByRepositoryId(@Param("repositoryId") EntityId repositoryId);

  Optional<ComponentApplicationScan> findByRepositoryIdAndNamespaceAndName(@Param("repositoryId") EntityId repositoryId,
                                                                           @Param("namespace") String namespace,
                                                                           @Param("name") String name);

  void deleteByRepositoryIdAndNamespaceAndName(@Param("repositoryId") EntityId repositoryId,
                                               @Param("namespace") String namespace,
                                               @Param("name") String name);
}
