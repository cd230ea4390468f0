package com.telralix.nexus.ahc.internal.iq.component;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanSchedule;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanScheduleStore;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanStore;
import com.telralix.nexus.ahc.internal.AssetFinder;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This task is scheduled locally by the RepositoryApplicationScanSchedulerManager.
 *
 * When the scheduler task is kicked off it looks for currently waiting scan schedules. Up to MAX_CONCURRENT_SCANS
 * threads will be spawned so long as the MAX_CONCURRENT_SCANS is not exceeded. However, if there are more pending scan
 * schedules than threads available, the task will be rescheduled by the manager.
 *
 * Scan schedules older than a day are deleted.
 *
 */
@Named
public class RepositoryApplicationScanSchedulerTask
    extends TaskSupport
    implements Cancelable
{
  // Scan schedules older than this are deleted
  private static final long SCAN_STARTED_TIME_LIMIT_SECONDS = Duration.ofDays(1).getSeconds();

  // Max number of concurrent component scans
  private static final int MAX_CONCURRENT_SCANS = 3;

  private final RepositoryApplicationScanThreadPool repositoryApplicationScanThreadPool;

  private final RepositoryApplicationScanSchedulerManager repositoryApplicationScanSchedulerManager;

  private final ComponentApplicationScanScheduleStore componentApplicationScanScheduleStore;

  private final RepositoryApplicationAnalyzer repositoryApplicationAnalyzer;

  private final RepositoryManager repositoryManager;

  private final AssetFinder assetFinder;

  private final ComponentApplicationScanStore componentApplicationScanStore;

  @Inject
  public RepositoryApplicationScanSchedulerTask(final RepositoryApplicationScanThreadPool repositoryApplicationScanThreadPool,
                                                final RepositoryApplicationScanSchedulerManager repositoryApplicationScanSchedulerManager,
                                                final ComponentApplicationScanScheduleStore componentApplicationScanScheduleStore,
                                                final RepositoryApplicationAnalyzer repositoryApplicationAnalyzer,
                                                final RepositoryManager repositoryManager,
                                                final AssetFinder assetFinder,
                                                final ComponentApplicationScanStore componentApplicationScanStore)
  {
    this.repositoryApplicationScanThreadPool = checkNotNull(repositoryApplicationScanThreadPool);
    this.repositoryApplicationScanSchedulerManager = checkNotNull(repositoryApplicationScanSchedulerManager);
    this.componentApplicationScanScheduleStore = checkNotNull(componentApplicationScanScheduleStore);
    this.repositoryApplicationAnalyzer = checkNotNull(repositoryApplicationAnalyzer);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.assetFinder = checkNotNull(assetFinder);
    this.componentApplicationScanStore = checkNotNull(componentApplicationScanStore);
  }

  @Override
  public Void execute() {
    log.info("Manager: start processing of component application schedules");

    // Delete scanning schedules older than the time limit
    componentApplicationScanScheduleStore.deleteByScanScheduledTimeOlderThan(SCAN_STARTED_TIME_LIMIT_SECONDS);

    // Check to see if there are any schedules that need to be processed
    long scansToBeProcessed = componentApplicationScanScheduleStore.countToBeProcessed();
    // Nothing pending means the scheduler stops here without rescheduling; a later call to
    // maybeSchedule must start it again.
    if (scansToBeProcessed == 0) {
      return null;
    }

    // Check count of already executing scans
    long scansBeingProcessed = componentApplicationScanScheduleStore.countBeingProcessed();
    // When all slots are full, no scans start; the scheduler only tries again later.
    if (scansBeingProcessed >= MAX_CONCURRENT_SCANS) {
      // Looks like there is still jobs being processed, so let's reschedule ourselves
      repositoryApplicationScanSchedulerManager.maybeReschedule();
      return null;
    }

    // Only process up to the remaining scans available
    long scansToProcess = MAX_CONCURRENT_SCANS - scansBeingProcessed;

    List<ComponentApplicationScanSchedule> toBeProcessedByOldestScanScheduledTime =
        componentApplicationScanScheduleStore.findToBeProcessedByOldestScanScheduledTime();

    for (int i = 0; i < scansToProcess && i < toBeProcessedByOldestScanScheduledTime.size(); i++) {
      final ComponentApplicationScanSchedule schedule = toBeProcessedByOldestScanScheduledTime.get(i);
      // Marking the schedule as started before submitting keeps the next run from picking it again
      // and counts it as in progress.
      updateSchedule(schedule);
      executeSchedule(schedule);
    }

    // For example 5 pending with 2 slots free leaves 3, so another run is queued.
    if (scansToBeProcessed > scansToProcess) {
      // Moar schedules to process? Reschedule the scheduler to try again in a bit
      repositoryApplicationScanSchedulerManager.maybeReschedule();
    }

    log.info("Manager: end processing of component application scan schedules");
    return null;
  }

  private void updateSchedule(final ComponentApplicationScanSchedule schedule) {
    componentApplicationScanScheduleStore.updateByRepositoryIdAndNamespaceAndNameAndVersion(
      schedule.getRepositoryId(), schedule.getNamespace(), schedule.getName(), schedule.getVersion(),
      schedule.getScanScheduledTime(), new Date());
  }

  /**
   * Each schedule gets its own processor instance, since the processor holds the schedule as
   * state.
   */
  private void executeSchedule(final ComponentApplicationScanSchedule schedule) {
    RepositoryApplicationScanProcessor repositoryApplicationScanProcessor = new RepositoryApplicationScanProcessor(
      componentApplicationScanStore, componentApplicationScanScheduleStore, repositoryManager, assetFinder,
      repositoryApplicationAnalyzer, schedule);
    repositoryApplicationScanThreadPool.submit(repositoryApplicationScanProcessor);
  }

  @Override
  public String getMessage() {
    return "Process component application scan schedules";
  }
}
