// Stand-in for the policy server's client model (policy Stage): only the members this plug-in calls.
package com.telralix.clm.dto.model.policy;

import java.util.Arrays;
import java.util.List;

/**
 * A policy evaluation stage, named by its stage type id.
 */
public class Stage
{
  private static final List<String> STAGE_TYPE_IDS =
      Arrays.asList("develop", "source", "build", "stage-release", "release", "operate");

  private final String stageTypeId;

  public Stage(final String stageTypeId) {
    this.stageTypeId = stageTypeId;
  }

  public String getStageTypeId() {
    return stageTypeId;
  }

  public static boolean isValidStageTypeId(final String stageTypeId) {
    return STAGE_TYPE_IDS.contains(stageTypeId);
  }
}
