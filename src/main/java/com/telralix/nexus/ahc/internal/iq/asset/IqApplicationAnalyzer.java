/*
 * Runs policy evaluations of asset content for a given application and records each resulting scan
 * receipt on the asset. analyzeApplication checks the required request fields and passes the
 * request to the base ApplicationAnalyzer, which returns a Future of the receipt. submitter
 * supplies the function the base class applies to a request and a scan file. That function builds
 * a REST scan client from the connector's configuration and evaluates at the close-repository
 * stage. It then calls the storage helper before returning the receipt.
 */
package com.telralix.nexus.ahc.internal.iq.asset;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.insight.rm.rest.Stage;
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

@Named(IqApplicationAnalyzer.NAME)
@Singleton
@ManagedLifecycle(phase = TASKS)
public class IqApplicationAnalyzer
    extends ApplicationAnalyzer<IqApplicationAnalysisRequest, ScanReceipt>
{
  public static final String NAME = "IqApplicationAnalyzer";

  private final ClmConnector clmConnector;

  private final RestClientFactory restClientFactory;

  private IqAnalyzerStorageHelper storageHelper;

  @Inject
  public IqApplicationAnalyzer(
      final ScanFactory scanFactory,
      final ExecutorServiceFactory executorServiceFactory,
      final ClmConnector clmConnector,
      final RestClientFactory restClientFactory,
      final IqAnalyzerStorageHelper storageHelper)
  {
    super(scanFactory, executorServiceFactory);
    this.clmConnector = checkNotNull(clmConnector);
    this.restClientFactory = checkNotNull(restClientFactory);
    this.storageHelper = checkNotNull(storageHelper);
  }

  @Override
  public Future<ScanReceipt> analyzeApplication(final IqApplicationAnalysisRequest applicationAnalysisRequest)
  {
    // The password may be null, as the request's constructor allows; the label is required.
    checkNotNull(applicationAnalysisRequest.getApplicationInputStreamSupplier());
    checkNotNull(applicationAnalysisRequest.getApplicationFilename());
    checkNotNull(applicationAnalysisRequest.getReportLabel());
    // The application id is required because getPolicyClient binds the scan to it.
    checkNotNull(applicationAnalysisRequest.getApplicationId());
    return super.analyzeApplication(applicationAnalysisRequest);
  }


  @Override
  protected BiFunction<IqApplicationAnalysisRequest, File, ScanReceipt> submitter() {
    return (applicationAnalysisRequest, scanFile) -> {

      RestClient.Scan policyClient = getPolicyClient(applicationAnalysisRequest.getApplicationId(), scanFile);
        try {
          ScanReceipt scanReceipt = policyClient.evaluatePoliciesWithReportId(Stage.CLOSE_REPOSITORY);
          // The storage helper runs before the receipt is returned. An exception it throws is not
          // an IOException, so the catch below does not handle it and it leaves the lambda.
          storageHelper.updateScanInformation(
              applicationAnalysisRequest.getRepositoryName(),
              applicationAnalysisRequest.getAssetId(),
              scanReceipt);
          return scanReceipt;
        }
        catch (IOException e) {
          log.warn("Unable to submit {} to scan", applicationAnalysisRequest.getApplicationFilename(), e);
          // The unchecked exception carries only the message; the warning logged just above keeps
          // the full stack trace.
          throw new RuntimeException(e.getMessage());
        }
    };
  }

  /**
   * Builds a new scan client on every call from the connector's REST configuration instead of
   * keeping one.
   */
  private RestClient.Scan getPolicyClient(final String applicationId, final File scanFile) {

    return restClientFactory.forConfiguration(clmConnector.getRestConfiguration())
      .forApplicationScan(
        applicationId,
        scanFile
      );
  }

}
