/*
 * Read-only view of a stored scan configuration for one component, identified by repository id,
 * namespace and name; ComponentApplicationScanData implements it.
 */
package com.telralix.nexus.ahc.componentapplicationscan;

import java.util.List;

import org.sonatype.nexus.common.entity.EntityId;

public interface ComponentApplicationScan {

  String getLastScanId();

  String getApplicationPublicId();

  String getStageTypeId();

  EntityId getRepositoryId();

  String getNamespace();

  String getName();

  String getComponentLastEvaluatedVersion();

  String getScanTargetRegex();

  List<String> getScanTriggerRegexes();

  Integer getEvaluationDelay();
}
