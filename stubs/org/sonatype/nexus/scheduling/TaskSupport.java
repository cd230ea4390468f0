// Stand-in for the host's API: a task the TaskScheduler configures and runs.
package org.sonatype.nexus.scheduling;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class TaskSupport
    extends ComponentSupport
{
  private TaskConfiguration configuration;

  public void configure(final TaskConfiguration configuration) {
    this.configuration = configuration;
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  protected abstract Object execute() throws Exception;

  public abstract String getMessage();
}
