/*
 * Keeps a task of the scan scheduler type alive in the platform task scheduler. Tasks are
 * recognised by matching type id among all listed tasks. maybeSchedule submits a new task when
 * none exist and otherwise defers to maybeReschedule, which adds a one-shot run 20 seconds ahead
 * only when no task of this type is already waiting.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskState;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanSchedulerDescriptor.TYPE_ID;

/**
 * Manages the scheduler task.
 *
 */
@Named
@Singleton
public class RepositoryApplicationScanSchedulerManager
  extends ComponentSupport
{
  /**
   * Delay before the one-shot run; a call at 10:00:00 local time schedules the run for 10:00:20.
   */
  private static final int RESCHEDULE_SECONDS = 20;

  private static final String TASK_CONFIGURATION_NAME = "Repository Application Scan Scheduler";

  private final TaskScheduler taskScheduler;

  @Inject
  public RepositoryApplicationScanSchedulerManager(final TaskScheduler taskScheduler) {
    this.taskScheduler = checkNotNull(taskScheduler);
  }


  /**
   * Reschedules the scheduler, but avoids scheduling a new task if the scheduler task is already waiting (i.e. waiting to spawn new scan threads).
   */
  public void maybeReschedule() {
    if (noWaitingTasks() ) {
      log.debug("Manager: rescheduling repository scan scheduler manager task");
      LocalDateTime dateTime = LocalDateTime.now().plus(Duration.of(RESCHEDULE_SECONDS, ChronoUnit.SECONDS));
      // The local time is converted to a Date through the system default zone, because once takes
      // a Date.
      Date nextTime = Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
      TaskConfiguration taskConfig = getConfiguration();
      // Every call that gets past the waiting check adds another one-shot run, so that check is
      // what keeps repeated calls from stacking up further runs.
      this.taskScheduler.scheduleTask(taskConfig, this.taskScheduler.getScheduleFactory().once(nextTime));
    }
    else {
      log.debug("Manager: not rescheduling repository scan scheduler manager task, it's already scheduled");
    }
  }

  /**
   * Facilitates restarting the scheduler task in case it's lost.
   */
  public void maybeSchedule() {
    // No task of this type exists at all, so one is created from a fresh configuration instead of
    // rescheduled.
    if (getTasks().isEmpty()) {
      log.debug("Manager: scheduling repository scan scheduler manager task");
      TaskConfiguration taskConfig = getConfiguration();
      this.taskScheduler.submit(taskConfig);
    } else {
      maybeReschedule();
    }
  }

  private boolean noWaitingTasks() {
    // Only WAITING counts: while the task is running, this returns true, so a reschedule requested
    // from inside a run still queues the next run.
    return getTasks().stream().noneMatch(t -> t.getCurrentState().getState() == TaskState.WAITING);
  }

  private TaskConfiguration getConfiguration() {
    TaskConfiguration taskConfiguration = this.taskScheduler.createTaskConfigurationInstance(TYPE_ID);
    taskConfiguration.setName(TASK_CONFIGURATION_NAME);
    taskConfiguration.setLogTaskState(false);
    return taskConfiguration;
  }

  private List<TaskInfo> getTasks() {
    return taskScheduler
      .listsTasks()
      .stream()
      .filter(this::isSchedulerTask)
      .collect(Collectors.toList());
  }

  private boolean isSchedulerTask(final TaskInfo info) {
    // Tasks are matched by type id alone, so the configured name plays no part in finding them.
    return TYPE_ID.equals(info.getConfiguration().getTypeId());
  }
}
