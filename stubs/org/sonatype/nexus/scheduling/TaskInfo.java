// Stand-in for the host's API: a scheduled or running task as listed by the TaskScheduler.
package org.sonatype.nexus.scheduling;

public class TaskInfo
{
  public interface CurrentState
  {
    TaskState getState();
  }

  private final TaskConfiguration configuration;

  private volatile TaskState state = TaskState.WAITING;

  TaskInfo(final TaskConfiguration configuration) {
    this.configuration = configuration;
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  public CurrentState getCurrentState() {
    return () -> state;
  }

  void setState(final TaskState state) {
    this.state = state;
  }
}
