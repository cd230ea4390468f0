// Stand-in for the host's API: start/stop running doStart/doStop and keeping the state.
package org.sonatype.nexus.common.stateguard;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class StateGuardLifecycleSupport
    extends ComponentSupport
{
  public enum State
  {
    NEW, STARTED, STOPPED, FAILED
  }

  private volatile State state = State.NEW;

  public State getState() {
    return state;
  }

  public synchronized void start() throws Exception {
    if (state != State.STARTED) {
      state = run(this::doStart, State.STARTED);
    }
  }

  public synchronized void stop() throws Exception {
    if (state == State.STARTED) {
      state = run(this::doStop, State.STOPPED);
    }
  }

  private State run(final Step step, final State next) throws Exception {
    try {
      step.run();
      return next;
    }
    catch (Exception e) {
      state = State.FAILED;
      throw e;
    }
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }

  private interface Step
  {
    void run() throws Exception;
  }
}
