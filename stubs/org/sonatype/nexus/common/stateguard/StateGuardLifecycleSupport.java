// Stand-in for the host's API: start/stop running doStart/doStop, each once.
package org.sonatype.nexus.common.stateguard;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class StateGuardLifecycleSupport
    extends ComponentSupport
{
  /**
   * The state a {@link Guarded} method names.
   */
  public enum State
  {
    STARTED
  }

  private boolean started;

  public synchronized void start() throws Exception {
    if (!started) {
      doStart();
      started = true;
    }
  }

  public synchronized void stop() throws Exception {
    if (started) {
      started = false;
      doStop();
    }
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }
}
