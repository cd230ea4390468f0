// Stand-in for the policy server's client model (ScanReceipt): only the members this plug-in calls.
package com.telralix.clm.dto.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the policy server answers for an evaluated scan.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanReceipt
{
  private final String scanId;

  private final String reportUrl;

  @JsonCreator
  public ScanReceipt(@JsonProperty("scanId") final String scanId, @JsonProperty("reportUrl") final String reportUrl) {
    this.scanId = scanId;
    this.reportUrl = reportUrl;
  }

  public String getScanId() {
    return scanId;
  }

  public String getReportUrl() {
    return reportUrl;
  }
}
