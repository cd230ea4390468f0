/*
 * Immutable request body that Jackson builds through the annotated constructor, binding each of
 * the four JSON properties by name, while the Swagger annotations only document the fields. A
 * property absent from the JSON leaves its field null, and nothing here checks or validates any
 * value.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

public class RepositoryApplicationScanRequestXO
{

  @ApiModelProperty("An IQ Server organization ID")
  private final String iqOrganizationId;

  @ApiModelProperty("An IQ Server application ID")
  private final String iqApplicationId;

  @ApiModelProperty("An IQ Server application stage type ID")
  private final String iqStageTypeId;

  @ApiModelProperty("A regex to match names of files that should be included in the scan")
  private final String scanTargetRegex;

  /**
   * PROPERTIES mode makes Jackson match each constructor parameter to the JSON property named in
   * its annotation instead of passing the whole value to a single argument.
   */
  @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
  public RepositoryApplicationScanRequestXO(@JsonProperty("iqOrganizationId") final String iqOrganizationId,
                                            @JsonProperty("iqApplicationId") final String iqApplicationId,
                                            @JsonProperty("iqStageTypeId") final String iqStageTypeId,
                                            @JsonProperty("scanTargetRegex") final String scanTargetRegex)
  {
    this.iqOrganizationId = iqOrganizationId;
    this.iqApplicationId = iqApplicationId;
    this.iqStageTypeId = iqStageTypeId;
    this.scanTargetRegex = scanTargetRegex;
  }

  public String getIqOrganizationId() {
    return iqOrganizationId;
  }

  public String getIqApplicationId() {
    return iqApplicationId;
  }

  public String getIqStageTypeId() {
    return iqStageTypeId;
  }

  public String getScanTargetRegex() {
    return scanTargetRegex;
  }
}
