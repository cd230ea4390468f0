/*
 * Runs application analyses on a background executor that exists only between start and stop.
 * analyzeApplication queues runAnalysis for a request and returns a Future. runAnalysis first
 * scans the application, copying stream input to a temp file when needed. It then hands the scan
 * result file to the subclass's submitter, and finally deletes that file. Subclasses supply the
 * submitter function and the result type R.
 */
package com.telralix.nexus.ahc.internal;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiFunction;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Optional.ofNullable;
import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;

/**
 * Shared code for analyzing Applications.
 *
 */
public abstract class ApplicationAnalyzer<T extends ApplicationAnalysisRequest, R>
    extends StateGuardLifecycleSupport
{
  protected final ScanFactory scanFactory;

  /**
   * The executor is null until doStart and again after doStop.
   */
  protected ExecutorService executor;

  private final ExecutorServiceFactory executorServiceFactory;

  @Inject
  public ApplicationAnalyzer(
      final ScanFactory scanFactory,
      final ExecutorServiceFactory executorServiceFactory)
  {
    this.scanFactory = checkNotNull(scanFactory);
    this.executorServiceFactory = checkNotNull(executorServiceFactory);
  }

  @Override
  protected void doStart() throws Exception {
    // A fresh executor is created on every start, because the previous one is shut down on stop.
    executor = executorServiceFactory.newExecutorService();
  }

  @Override
  protected void doStop() throws Exception {
    // shutdownNow interrupts running analyses and drops queued ones. Clearing the field leaves
    // nothing to submit to until the next start.
    executor.shutdownNow();
    executor = null;
  }

  // submits the analysis to run on a separate thread and returns immediately
  @Guarded(by = STARTED)
  public Future<R> analyzeApplication(final T request) {
    try {
      // submit throws RejectedExecutionException when the executor refuses the task, for example
      // when its bounded queue is full. That exception is turned into a user-facing
      // IllegalStateException.
      return executor.submit(
          () -> runAnalysis(request));
    }
    catch (RejectedExecutionException e) {
      throw new IllegalStateException(
          "The maximum number of pending application analyses has been reached, please retry in a few minutes", e);
    }
  }

  // copies the input to a temp file if no file was given, scans it and deletes the scanned file afterwards
  private File scan(T request) throws IOException {
    // The finally block deletes whichever file was scanned, whether it is the request's own file
    // or the temp copy.
    File fileToScan = request.getApplicationFile();
    try {
      if (fileToScan == null) {
        // need to snapshot the input stream so that we can perform the scan asynchronously
        // without worrying about the original input stream being closed after this request
        String filename = request.getApplicationFilename();
        // When no file is given, the filename must be non-null or this line throws. For
        // "lib/app.tar.gz" the name becomes "app.tar.gz", and the extension is taken from the
        // first dot, giving "tar.gz". A name with no dot gives an index of 0, so "app" yields the
        // suffix ".app".
        filename = filename.substring(filename.lastIndexOf('/') + 1);
        String ext = filename.substring(filename.indexOf('.') + 1);
        fileToScan = Files.createTempFile("ahc-", "." + ext).toFile();

        try (InputStream is = request.getApplicationInputStreamSupplier().get();
            OutputStream os = Files.newOutputStream(fileToScan.toPath())) {
          ByteStreams.copy(is, os);
        }
      }

      // If no report label is given, the scanned file's name is used as the label.
      return scanFactory.scan(fileToScan, fileToScan.getName(),
          ofNullable(request.getReportLabel()).orElseGet(fileToScan::getName), request.getReportPassword(),
          request.getProprietaryPackages());
    }
    finally {
      if (fileToScan != null) {
        try {
          FileUtils.forceDelete(fileToScan);
        }
        catch (IOException e) {
          log.warn("Failed to delete temporary file for application {}: {}", request.getApplicationFilename(),
              fileToScan);
        }
      }
    }
  }

  // wraps any failure into a RuntimeException carrying only the original message
  public R runAnalysis(T request) {
    File scanFile = null;
    try {
      log.info("Preparing application {} for analysis", request.getApplicationFilename());
      scanFile = scan(request);

      // The submitter receives the scan output, not the application file, which scan has already
      // deleted by this point.
      R response = submitter().apply(request, scanFile);

      log.info("Submitted application {} for analysis", request.getApplicationFilename());
      return response;
    }
    catch (Exception e) {
      log.error("Failed to analyze application {}", request.getApplicationFilename(), e);
      throw new RuntimeException(e.getMessage());
    }
    finally {
      // This removes the scan output once submission has finished or failed. A failed delete is
      // only logged.
      if (scanFile != null && !scanFile.delete()) {
        log.warn("Failed to delete temporary scan file for application {}: {}", request.getApplicationFilename(),
            scanFile);
      }
    }
  }

  /**
   * Subclasses return the function that turns a request and its scan output into the result R.
   */
  protected abstract BiFunction<T, File, R> submitter();

}
