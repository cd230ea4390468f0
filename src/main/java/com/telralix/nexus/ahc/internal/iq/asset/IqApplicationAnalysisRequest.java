/*
 * Extends the base analysis request with the target application id and with the repository and
 * asset that the scan result is recorded against. The content comes from a stream supplier, not a
 * file.
 */
package com.telralix.nexus.ahc.internal.iq.asset;

import com.telralix.nexus.ahc.internal.ApplicationAnalysisRequest;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;

public class IqApplicationAnalysisRequest
    extends ApplicationAnalysisRequest
{
  private String applicationId;

  private String repositoryName;

  private String assetId;

  public IqApplicationAnalysisRequest(
      final String applicationFilename,
      final InputStreamSupplier applicationInputStreamSupplier,
      final String applicationId,
      final String reportLabel,
      @Nullable final String reportPassword,
      @Nullable final String proprietaryPackages,
      final String repositoryName,
      final String assetId)
  {
    // Passes null in the file slot, so the base request holds only the stream supplier; the base
    // order puts password before label, unlike this constructor.
    super(applicationInputStreamSupplier, null, applicationFilename, reportPassword, reportLabel, proprietaryPackages);
    this.applicationId = applicationId;
    this.repositoryName = repositoryName;
    this.assetId = assetId;

  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public String getAssetId() {
    return assetId;
  }
}
