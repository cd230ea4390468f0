/*
 * Builds bounded thread pools for analyses from two positive settings. Each defaults when its
 * property is unset.
 */
package com.telralix.nexus.ahc.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.thread.NexusThreadFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.sonatype.nexus.thread.NexusExecutorService.forCurrentSubject;

/**
 * Constructs executors for analyzing applications.
 *
 */
@Named
@Singleton
public class ExecutorServiceFactory {
  private final int maxConcurrentAnalyses;
  private final int maxQueuedAnalyses;

  @Inject
  public ExecutorServiceFactory(
      @Named("${nexus.ahc.maxConcurrentAnalyses:-2}") int maxConcurrentAnalyses,
      @Named("${nexus.ahc.maxQueuedAnalyses:-10}") int maxQueuedAnalyses) {
    checkArgument(maxConcurrentAnalyses > 0);
    checkArgument(maxQueuedAnalyses > 0);
    this.maxConcurrentAnalyses = maxConcurrentAnalyses;
    this.maxQueuedAnalyses = maxQueuedAnalyses;
  }

  public ExecutorService newExecutorService() {
    // Core and maximum sizes are equal, so extra work waits in the queue rather than starting
    // threads. With the defaults of 2 and 10, two analyses run and ten wait, and the thirteenth
    // outstanding submission is rejected.
    ThreadPoolExecutor pool = new ThreadPoolExecutor(
        maxConcurrentAnalyses,
        maxConcurrentAnalyses,
        30,
        SECONDS,
        new LinkedBlockingQueue<>(maxQueuedAnalyses),
        new NexusThreadFactory("ahc", "ahc"));
    // Idle threads, core ones included, exit after 30 seconds, so an unused pool holds no threads.
    pool.allowCoreThreadTimeOut(true);

    // tasks run as the subject that created the executor
    return forCurrentSubject(pool);
  }
}
