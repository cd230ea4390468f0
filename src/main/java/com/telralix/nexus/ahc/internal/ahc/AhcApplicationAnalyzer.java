/*
 * Schedules AHC analysis of an application and supplies the step that uploads the resulting scan.
 * analyzeApplication checks the required request fields, logs the request and hands it to the
 * parent class, which is constructed with the scan factory and executor factory. The submitter
 * function given back to the parent sends the scan file to the email address in the request. The
 * component runs in the TASKS lifecycle phase.
 */
package com.telralix.nexus.ahc.internal.ahc;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;

import com.telralix.nexus.ahc.internal.ApplicationAnalyzer;
import com.telralix.nexus.ahc.internal.ExecutorServiceFactory;
import com.telralix.nexus.ahc.internal.ScanFactory;
import com.telralix.nexus.ahc.internal.ScanSubmitter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;

/**
 * AHC application analyzer.
 */
@Named(AhcApplicationAnalyzer.NAME)
@Singleton
@ManagedLifecycle(phase = TASKS)
public class AhcApplicationAnalyzer
    extends ApplicationAnalyzer<AhcApplicationAnalysisRequest, Boolean>
{
  public static final String NAME = "AhcApplicationAnalyzer";

  private ScanSubmitter scanSubmitter;

  @Inject
  public AhcApplicationAnalyzer(
      final ScanFactory scanFactory,
      final ScanSubmitter scanSubmitter,
      final ExecutorServiceFactory executorServiceFactory
  ) {
    super(scanFactory, executorServiceFactory);
    this.scanSubmitter = checkNotNull(scanSubmitter);
  }

  @Override
  public Future<Boolean> analyzeApplication(final AhcApplicationAnalysisRequest request) {
    // Fails fast with NullPointerException before super.analyzeApplication is called. A request
    // missing its stream supplier, filename, email or password is therefore never scheduled.
    checkNotNull(request.getApplicationInputStreamSupplier());
    checkNotNull(request.getApplicationFilename());
    checkNotNull(request.getReportEmail());
    checkNotNull(request.getReportPassword());

    log.info("Scheduling application {} for analysis on behalf of {}",
        request.getApplicationFilename(), request.getReportEmail());

    return super.analyzeApplication(request);
  }

  @Override
  protected BiFunction<AhcApplicationAnalysisRequest, File, Boolean> submitter() {
    // Returns true only after the upload completes. An IOException is logged with its stack trace
    // and rethrown as a RuntimeException carrying only the message, because a BiFunction cannot
    // throw checked exceptions.
    return (request, scanFile) -> {
      try {
        scanSubmitter.submit(scanFile, request.getReportEmail());
      }
      catch (IOException e) {
        log.warn("Unable to submit {} to scan", request.getApplicationFilename(), e);
        throw new RuntimeException(e.getMessage());
      }
      return true;
    };
  }
}
