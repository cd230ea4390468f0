/*
 * Evaluates a component file against an application's policies at a stage the caller chooses and
 * yields the scan receipt. analyzeApplication checks the file, filename, public id and stage type
 * id, then relies on the base ApplicationAnalyzer for the Future. submitter supplies the function
 * the base class applies to a request and a scan file. Unlike the asset analyzer, this function
 * writes nothing back after the evaluation.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;
import com.telralix.clm.dto.model.policy.Stage;
import com.telralix.insight.brain.client.PolicyClient;
import com.telralix.nexus.ahc.internal.ApplicationAnalyzer;
import com.telralix.nexus.ahc.internal.ExecutorServiceFactory;
import com.telralix.nexus.ahc.internal.ScanFactory;
import com.telralix.nexus.clm.ClmConnector;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;

@Named(RepositoryApplicationAnalyzer.NAME)
@Singleton
@ManagedLifecycle(phase = TASKS)
public class RepositoryApplicationAnalyzer
    extends ApplicationAnalyzer<RepositoryApplicationAnalysisRequest, ScanReceipt>
{
  public static final String NAME = "RepositoryApplicationAnalyzer";

  private final ClmConnector clmConnector;

  @Inject
  public RepositoryApplicationAnalyzer(
      final ScanFactory scanFactory,
      final ExecutorServiceFactory executorServiceFactory,
      final ClmConnector clmConnector)
  {
    super(scanFactory, executorServiceFactory);
    this.clmConnector = checkNotNull(clmConnector);
  }

  @Override
  public Future<ScanReceipt> analyzeApplication(final RepositoryApplicationAnalysisRequest applicationAnalysisRequest) {
    // The request carries a file, not a stream supplier, so the file is what gets checked.
    checkNotNull(applicationAnalysisRequest.getApplicationFile());
    checkNotNull(applicationAnalysisRequest.getApplicationFilename());
    checkNotNull(applicationAnalysisRequest.getApplicationPublicId());
    checkNotNull(applicationAnalysisRequest.getStageTypeId());
    return super.analyzeApplication(applicationAnalysisRequest);
  }

  @Override
  protected BiFunction<RepositoryApplicationAnalysisRequest, File, ScanReceipt> submitter() {
    return (applicationAnalysisRequest, scanFile) -> {
      // A new client is built for each submission from the connector's HTTP settings and bound to
      // the application's public id.
      PolicyClient policyClient = new PolicyClient(clmConnector.getHttpClientUtilsConfiguration(), applicationAnalysisRequest.getApplicationPublicId());
      try {
        PolicyEvaluationPollingResult policyEvaluationPollingResult = policyClient.evaluateRepoMan(scanFile, new Stage(applicationAnalysisRequest.getStageTypeId()));
        // evaluateRepoMan yields a polling result, and only its scan receipt goes back to the
        // caller.
        return policyEvaluationPollingResult.getScanReceipt();
      }
      catch (IOException e) {
        log.warn("Unable to submit {} to scan", applicationAnalysisRequest.getApplicationFilename(), e);
        // The IOException becomes unchecked with its message only; the warning above keeps the
        // trace.
        throw new RuntimeException(e.getMessage());
      }
    };
  }
}
