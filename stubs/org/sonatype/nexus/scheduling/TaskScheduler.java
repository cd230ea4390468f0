// Stand-in for the host's task scheduler: runs tasks, created by type id, on a ScheduledExecutorService.
package org.sonatype.nexus.scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.thread.NexusThreadFactory;

import static com.google.common.base.Preconditions.checkNotNull;

public class TaskScheduler
    extends ComponentSupport
{
  private final ScheduledExecutorService executor =
      Executors.newScheduledThreadPool(2, new NexusThreadFactory("task", "scheduler", Thread.NORM_PRIORITY, true));

  private final ScheduleFactory scheduleFactory = new ScheduleFactory();

  private final List<TaskInfo> tasks = new CopyOnWriteArrayList<>();

  private final Function<String, ? extends TaskSupport> taskFactory;

  /**
   * @param taskFactory creates a new task for a task type id
   */
  public TaskScheduler(final Function<String, ? extends TaskSupport> taskFactory) {
    this.taskFactory = checkNotNull(taskFactory);
  }

  public TaskConfiguration createTaskConfigurationInstance(final String typeId) {
    return new TaskConfiguration(typeId);
  }

  public ScheduleFactory getScheduleFactory() {
    return scheduleFactory;
  }

  public TaskInfo submit(final TaskConfiguration configuration) {
    return schedule(configuration, 0L);
  }

  public TaskInfo scheduleTask(final TaskConfiguration configuration, final Schedule schedule) {
    return schedule(configuration, Math.max(0L, schedule.getStartAt().getTime() - System.currentTimeMillis()));
  }

  /**
   * Tasks waiting or running; finished ones are dropped.
   */
  public List<TaskInfo> listsTasks() {
    return new ArrayList<>(tasks);
  }

  /**
   * Tasks are held only in this list and the executor, so none survive a restart, unlike the
   * host's scheduler, which stores them.
   */
  private TaskInfo schedule(final TaskConfiguration configuration, final long delayMillis) {
    TaskInfo info = new TaskInfo(configuration);
    tasks.add(info);
    executor.schedule(() -> run(info), delayMillis, TimeUnit.MILLISECONDS);
    return info;
  }

  private void run(final TaskInfo info) {
    TaskConfiguration configuration = info.getConfiguration();
    info.setState(TaskState.RUNNING);
    try {
      // The new task is never given its configuration, whereas the host's scheduler configures
      // each task before it runs.
      TaskSupport task = taskFactory.apply(configuration.getTypeId());
      if (configuration.isLogTaskState()) {
        log.info("Task '{}' started: {}", configuration.getName(), task.getMessage());
      }
      task.execute();
      if (configuration.isLogTaskState()) {
        log.info("Task '{}' finished", configuration.getName());
      }
    }
    catch (Exception e) {
      log.error("Task '{}' failed", configuration.getName(), e);
    }
    finally {
      tasks.remove(info);
    }
  }
}
