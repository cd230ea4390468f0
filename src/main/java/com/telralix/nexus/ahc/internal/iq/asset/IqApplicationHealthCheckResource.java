/*
 * Serves an authenticated POST that scans one repository asset against a policy application and
 * answers the scan ID and report URL. The repository name is resolved through the repository
 * manager and the asset ID through the datastore locator. The asset's content reaches the analyzer
 * as a supplier that opens a new download stream each time it is called. The analyzer's future is
 * awaited on the request thread, so the HTTP call lasts as long as the analysis.
 */
package com.telralix.nexus.ahc.internal.iq.asset;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.nexus.ahc.internal.datastore.DatastoreApplicationLocator;

import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.rest.Resource;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * REST endpoint that analyzes an asset against a policy application and answers the receipt,
 * which the analyzer has also recorded on the asset.
 */
@Named
@Singleton
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path(IqApplicationHealthCheckResource.RESOURCE_PATH)
public class IqApplicationHealthCheckResource
    extends ComponentSupport
    implements Resource
{
  public static final String RESOURCE_PATH = "internal/ui/ahc/iq";

  private final RepositoryManager repositoryManager;

  private final DatastoreApplicationLocator applicationLocator;

  private final IqApplicationAnalyzer applicationAnalyzer;

  @Inject
  public IqApplicationHealthCheckResource(
      final RepositoryManager repositoryManager,
      final DatastoreApplicationLocator applicationLocator,
      final IqApplicationAnalyzer applicationAnalyzer)
  {
    // Checking each collaborator here makes a missing binding fail at injection, not on the first
    // request.
    this.repositoryManager = checkNotNull(repositoryManager);
    this.applicationLocator = checkNotNull(applicationLocator);
    this.applicationAnalyzer = checkNotNull(applicationAnalyzer);
  }

  @RequiresAuthentication
  @POST
  public IqAhcResponseXO analyzeAsset(final IqAhcRequestXO requestXO) throws InterruptedException {
    Repository repository = repositoryManager.get(requestXO.getRepositoryName());
    // An unknown repository name, and below it an unknown asset ID, become
    // IllegalArgumentException before any analysis starts.
    checkArgument(repository != null, "Could not locate repository");

    FluentAsset asset = applicationLocator.locateAsset(repository, requestXO.getAssetId())
        .orElseThrow(() -> new IllegalArgumentException("Could not locate asset"));

    // The content stays behind a lambda, so no download starts until the analyzer asks for it; the
    // repository name and asset ID travel along with the label and password.
    IqApplicationAnalysisRequest analysisRequest = new IqApplicationAnalysisRequest(asset.path(),
        () -> asset.download().openInputStream(), requestXO.getApplicationId(), requestXO.getReportLabel(),
        requestXO.getReportPassword(), null, requestXO.getRepositoryName(), requestXO.getAssetId());
    try {
      ScanReceipt scanReceipt = applicationAnalyzer.analyzeApplication(analysisRequest).get();
      return new IqAhcResponseXO(scanReceipt.getScanId(), scanReceipt.getReportUrl());
    }
    catch (ExecutionException e) {
      // Unwraps the analyzer's failure so that the response carries the underlying message; an
      // interruption while waiting is not caught here and propagates as InterruptedException.
      throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
    }
  }
}
