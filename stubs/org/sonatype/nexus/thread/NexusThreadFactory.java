// Stand-in for the host's API: names threads "<prefix>-<name>-<n>".
package org.sonatype.nexus.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NexusThreadFactory
    implements ThreadFactory
{
  private final AtomicInteger count = new AtomicInteger();

  private final String namePrefix;

  private final int priority;

  private final boolean daemon;

  public NexusThreadFactory(final String prefix, final String name) {
    this(prefix, name, Thread.NORM_PRIORITY, false);
  }

  public NexusThreadFactory(final String prefix, final String name, final int priority, final boolean daemon) {
    this.namePrefix = prefix + "-" + name + "-";
    this.priority = priority;
    this.daemon = daemon;
  }

  @Override
  public Thread newThread(final Runnable runnable) {
    Thread thread = new Thread(runnable, namePrefix + count.incrementAndGet());
    thread.setPriority(priority);
    thread.setDaemon(daemon);
    return thread;
  }
}
