// Stand-in for the policy server's REST client library (Stage): only the members this plug-in calls.
package com.telralix.insight.rm.rest;

public enum Stage
{
  CLOSE_REPOSITORY("stage-release");

  private final String stageTypeId;

  Stage(final String stageTypeId) {
    this.stageTypeId = stageTypeId;
  }

  public String getStageTypeId() {
    return stageTypeId;
  }
}
