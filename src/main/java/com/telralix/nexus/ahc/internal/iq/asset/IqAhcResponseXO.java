/*
 * Holds the scan id and report URL of an analysis, fixed at construction; the constructor takes
 * the scan id before the URL.
 */
package com.telralix.nexus.ahc.internal.iq.asset;

public class IqAhcResponseXO {
  private String reportUrl;

  private String scanId;

  public IqAhcResponseXO(
      final String scanId,
      final String reportUrl)
  {
    this.scanId = scanId;
    this.reportUrl = reportUrl;
  }

  public String getReportUrl() {
    return reportUrl;
  }

  public String getScanId() {
    return scanId;
  }
}
