// Stand-in for the policy server's client model (PolicyEvaluationPollingResult): only what this plug-in calls.
package com.telralix.clm.dto.model.policy;

import com.telralix.clm.dto.model.ScanReceipt;

public class PolicyEvaluationPollingResult
{
  private final ScanReceipt scanReceipt;

  public PolicyEvaluationPollingResult(final ScanReceipt scanReceipt) {
    this.scanReceipt = scanReceipt;
  }

  public ScanReceipt getScanReceipt() {
    return scanReceipt;
  }
}
