// Stand-in for the host's API: a task the TaskScheduler runs.
package org.sonatype.nexus.scheduling;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class TaskSupport
    extends ComponentSupport
{
  protected abstract Object execute() throws Exception;

  public abstract String getMessage();
}
