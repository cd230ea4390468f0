/*
 * Presents a stored component application scan as a read-only response object. It holds the last
 * scan id, the IQ Server application and stage type, and the component's repository, namespace,
 * name and last evaluated version. It also holds the scan target, the trigger patterns and the
 * evaluation delay. The single constructor takes every value from a ComponentApplicationScan, and
 * the getters expose them unchanged.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class RepositoryApplicationScanConfigurationResponseXO
{
  @ApiModelProperty(value = "The last scan id generated in the evaluation process")
  private final String lastScanId;

  @ApiModelProperty(value = "An IQ Server application ID")
  private final String applicationPublicId;

  @ApiModelProperty(value = "An IQ Server application stage type ID")
  private final String stageTypeId;

  /**
   * Kept as a plain string, unlike the id object on the scan entity it comes from.
   */
  @ApiModelProperty(value = "The repository id of the component")
  private final String repositoryId;

  @ApiModelProperty(value = "the namespace of the component being evaluated")
  private final String namespace;

  @ApiModelProperty(value = "The name of the component being evaluated")
  private final String name;

  @ApiModelProperty(value = "The last evaluated version of the component being evaluated")
  private final String componentLastEvaluatedVersion;

  @ApiModelProperty(value="A regex to match names of files that should be included in the scan")
  private final String scanTargetRegex;

  @ApiModelProperty(value="List of regexes which must ALL be matched against asset names for the scan to be triggered")
  private final List<String> scanTriggerRegexes;

  @ApiModelProperty(value="Allow delay Scan, alternative option for non-maven formats")
  private final Integer evaluationDelay;

  /**
   * Reads each value once at construction, so later reassignment of the entity's fields does not
   * show here; a null scan fails with NullPointerException.
   */
  public RepositoryApplicationScanConfigurationResponseXO(final ComponentApplicationScan componentApplicationScan)
  {
    this.lastScanId = componentApplicationScan.getLastScanId();
    this.applicationPublicId =  componentApplicationScan.getApplicationPublicId();
    this.stageTypeId = componentApplicationScan.getStageTypeId();
    // The repository id is reduced to its string value; a scan with no repository id fails here
    // with NullPointerException.
    this.repositoryId = componentApplicationScan.getRepositoryId().getValue();
    this.namespace  = componentApplicationScan.getNamespace();
    this.name = componentApplicationScan.getName();
    this.componentLastEvaluatedVersion =  componentApplicationScan.getComponentLastEvaluatedVersion();
    this.scanTargetRegex = componentApplicationScan.getScanTargetRegex();
    // No copy is made here; the field holds whatever list the scan returns.
    this.scanTriggerRegexes = componentApplicationScan.getScanTriggerRegexes();
    this.evaluationDelay = componentApplicationScan.getEvaluationDelay();
  }

  public String getLastScanId()
  {
    return lastScanId;
  }

  public String getApplicationPublicId()
  {
    return applicationPublicId;
  }

  public String getStageTypeId()
  {
    return stageTypeId;
  }

  public String getRepositoryId()
  {
    return repositoryId;
  }

  public String getNamespace()
  {
    return namespace;
  }

  public String getName()
  {
    return name;
  }

  public String getComponentLastEvaluatedVersion()
  {
    return componentLastEvaluatedVersion;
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

  /**
   * String fields are wrapped in single quotes, but the list and the delay are not. A null string
   * therefore prints as lastScanId='null', while a null delay prints as evaluationDelay=null.
   */
  @Override
  public String toString()
  {
    return "RepositoryApplicationScanConfigurationResponseXO{" +
           "lastScanId='" + lastScanId + '\'' +
           ", applicationPublicId='" + applicationPublicId + '\'' +
           ", stageTypeId='" + stageTypeId + '\'' +
           ", repositoryId='" + repositoryId + '\'' +
           ", namespace='" + namespace + '\'' +
           ", name='" + name + '\'' +
           ", componentLastEvaluatedVersion='" + componentLastEvaluatedVersion + '\'' +
           ", scanTargetRegex='" + scanTargetRegex + '\'' +
           ", scanTriggerRegexes=" + scanTriggerRegexes +
           ", evaluationDelay=" + evaluationDelay +
           '}';
  }
}
