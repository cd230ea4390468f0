/*
 * Carries the JSON body that configures a repository application scan. It names the IQ Server
 * organization, application and stage type, the files to include, the asset-name patterns that
 * trigger a scan, and an optional evaluation delay. Jackson builds it through the property-name
 * constructor, and the Swagger annotations document each field.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import static com.fasterxml.jackson.annotation.JsonCreator.Mode.PROPERTIES;

public class RepositoryApplicationScanConfigurationRequestXO
{
  @ApiModelProperty(value = "An IQ Server organization ID")
  private final String iqOrganizationId;

  @ApiModelProperty(value = "An IQ Server application ID")
  private final String iqApplicationId;

  @ApiModelProperty(value = "An IQ Server application stage type ID")
  private final String iqStageTypeId;

  /**
   * Holds a single pattern string; it is only stored here, never compiled or checked.
   */
  @ApiModelProperty(value="A regex to match names of files that should be included in the scan")
  private final String scanTargetRegex;

  @ApiModelProperty(value="List of regexes which must ALL be matched against asset names for the scan to be triggered")
  private final List<String> scanTriggerRegexes;

  /**
   * A boxed Integer, so an absent delay stays null instead of becoming zero.
   */
  @ApiModelProperty(value="Allow delay Scan, alternative option for non-maven formats")
  private final Integer evaluationDelay;

  /**
   * Each property missing from the JSON reaches its field as null; nothing here supplies defaults
   * or validates.
   */
  @JsonCreator(mode = PROPERTIES)
  public RepositoryApplicationScanConfigurationRequestXO(
      @JsonProperty("iqOrganizationId") final String iqOrganizationId,
      @JsonProperty("iqApplicationId") final String iqApplicationId,
      @JsonProperty("iqStageTypeId") final String iqStageTypeId,
      @JsonProperty("scanTargetRegex") final String scanTargetRegex,
      @JsonProperty("scanTriggerRegexes") final List<String> scanTriggerRegexes,
      @JsonProperty("evaluationDelay") final Integer evaluationDelay)
  {
    this.iqOrganizationId = iqOrganizationId;
    this.iqApplicationId = iqApplicationId;
    this.iqStageTypeId = iqStageTypeId;
    this.scanTargetRegex = scanTargetRegex;
    // The list is kept as given: null when the property is absent, empty when the JSON sends an
    // empty array.
    this.scanTriggerRegexes = scanTriggerRegexes;
    this.evaluationDelay = evaluationDelay;
  }

  public String getIqOrganizationId()
  {
    return iqOrganizationId;
  }

  public String getIqApplicationId()
  {
    return iqApplicationId;
  }

  public String getIqStageTypeId()
  {
    return iqStageTypeId;
  }

  public String getScanTargetRegex()
  {
    return scanTargetRegex;
  }

  public List<String> getScanTriggerRegexes()
  {
    return scanTriggerRegexes;
  }

  public Integer getEvaluationDelay()
  {
    return evaluationDelay;
  }
}
