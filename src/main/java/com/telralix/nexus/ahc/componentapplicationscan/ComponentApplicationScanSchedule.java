/*
 * Read-only view of one scheduled scan for a specific component version, with the time it was
 * scheduled and the time it started.
 */
package com.telralix.nexus.ahc.componentapplicationscan;

import java.util.Date;

import org.sonatype.nexus.common.entity.EntityId;

public interface ComponentApplicationScanSchedule {

  EntityId getRepositoryId();

  String getNamespace();

  String getName();

  String getVersion();

  Date getScanScheduledTime();

  Date getScanStartedTime();
}
