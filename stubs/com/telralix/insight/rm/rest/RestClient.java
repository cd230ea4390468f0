// Stand-in for the policy server's REST client library (RestClient): only the members this plug-in calls.
package com.telralix.insight.rm.rest;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.insight.brain.client.PolicyClient;

import java.io.File;
import java.io.IOException;

public class RestClient
{
  private final RestConfiguration configuration;

  RestClient(final RestConfiguration configuration) {
    this.configuration = configuration;
  }

  public Scan forApplicationScan(final String applicationId, final File scanFile) {
    return new Scan(applicationId, scanFile);
  }

  /**
   * One scan file of one application (by id or public id), ready to be evaluated.
   */
  public class Scan
  {
    private final String applicationId;

    private final File scanFile;

    Scan(final String applicationId, final File scanFile) {
      this.applicationId = applicationId;
      this.scanFile = scanFile;
    }

    /**
     * Sends the scan for evaluation at the stage; a refusal becomes an IOException with the server's reason.
     */
    public ScanReceipt evaluatePoliciesWithReportId(final Stage stage) throws IOException {
      return new PolicyClient(configuration, applicationId)
          .evaluateRepoMan(scanFile, new com.telralix.clm.dto.model.policy.Stage(stage.getStageTypeId()))
          .getScanReceipt();
    }
  }
}
