/*
 * Carries the inputs of one asset analysis request: where the asset lives, which application it is
 * scanned as, and the report label and password. The five-argument constructor is the only place
 * the fields are set; there are no setters.
 */
package com.telralix.nexus.ahc.internal.iq.asset;

public class IqAhcRequestXO
{
  private String repositoryName;

  private String assetId;

  private String applicationId;

  private String reportLabel;

  private String reportPassword;

  /**
   * Leaves every field null, and with no setters such an instance stays all-null.
   */
  public IqAhcRequestXO() {
  }

  public IqAhcRequestXO(
      final String repositoryName,
      final String assetId,
      final String applicationId,
      final String reportLabel,
      final String reportPassword)
  {
    this.repositoryName = repositoryName;
    this.assetId = assetId;
    this.applicationId = applicationId;
    this.reportLabel = reportLabel;
    this.reportPassword = reportPassword;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public String getAssetId() {
    return assetId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getReportLabel() {
    return reportLabel;
  }

  public String getReportPassword() {
    return reportPassword;
  }
}
