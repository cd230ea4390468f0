// Stand-in for the host's API: when a task runs (once, at a time).
package org.sonatype.nexus.scheduling;

import java.util.Date;

public class Schedule
{
  private final Date startAt;

  Schedule(final Date startAt) {
    this.startAt = startAt;
  }

  public Date getStartAt() {
    return startAt;
  }
}
