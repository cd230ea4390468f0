/*
 * Fixed-size executor for scan tasks whose core and maximum sizes both come from
 * nexus.app.scan.threadCount, defaulting to 5, with a bounded queue of the same length.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.thread.NexusThreadFactory;

/**
 * Thread pool for managing repository scans.
 *
 */
@Named
@Singleton
public class RepositoryApplicationScanThreadPool
{
  private final ThreadPoolExecutor threadPoolExecutor;

  @Inject
  public RepositoryApplicationScanThreadPool(@Named("${nexus.app.scan.threadCount:-5}") final int threadCount) {
    // With threadCount 5, five tasks run and five more wait in the queue; the executor's default
    // policy rejects a further submit, which throws RejectedExecutionException.
    this.threadPoolExecutor = new ThreadPoolExecutor(threadCount,
      threadCount,
      30L,
      TimeUnit.SECONDS,
      new LinkedBlockingQueue<>(threadCount),
      new NexusThreadFactory("cas", "Component-Application-Scan", Thread.NORM_PRIORITY, true));
    // Idle threads, core ones included, end after 30 seconds, so an idle pool holds no threads.
    this.threadPoolExecutor.allowCoreThreadTimeOut(true);
  }

  public <T> Future<T> submit(final Callable<T> task) {
    return threadPoolExecutor.submit(task);
  }

}
