package com.telralix.nexus.ahc.internal.iq.component;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

/**
 * The scheduled job executes the scheduling code, which finds scan configuration schedules ready to be run, sets them to being scanned, and spawns threads to do the analyses.
 *
 */
@Named
@Singleton
@AvailabilityVersion(from = "1.0")
public class RepositoryApplicationScanSchedulerDescriptor extends TaskDescriptorSupport {

  public static final String TYPE_ID = "repository.application.scan.scheduler";

  public static final String NAME = "Repository application scan scheduler";

  /**
   * The two false flags are passed to TaskDescriptorSupport; the task is scheduled internally by
   * the manager rather than created by users.
   */
  @Inject
  public RepositoryApplicationScanSchedulerDescriptor() {
    super(TYPE_ID, RepositoryApplicationScanSchedulerTask.class, NAME, false, false);
  }
}
