/*
 * Immutable response body holding a scan id and a report URL path; Jackson creates it through the
 * annotated constructor and writes it out through the two getters.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

public class RepositoryApplicationScanResponseXO
{

  @ApiModelProperty("An IQ Server scan ID")
  private final String scanId;

  @ApiModelProperty("An IQ Server report URL path")
  private final String reportUrl;

  @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
  public RepositoryApplicationScanResponseXO(@JsonProperty("scanId") final String scanId,
                                             @JsonProperty("reportUrl") final String reportUrl)
  {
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
