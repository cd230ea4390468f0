// Stand-in for the host's API: creates the schedules the TaskScheduler takes.
package org.sonatype.nexus.scheduling;

import java.util.Date;

public class ScheduleFactory
{
  public Schedule once(final Date startAt) {
    return new Schedule(startAt);
  }
}
