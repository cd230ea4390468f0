/*
 * Mutable data object carrying one component scan configuration between the store and the database
 * layer, with a getter and setter per field and a full constructor for callers that have every
 * value at hand.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;

import java.util.List;

import org.sonatype.nexus.common.entity.EntityId;

/**
 * Identity within a repository is the trio repositoryId, namespace and name, which
 * ComponentApplicationScanDAO uses for update, lookup and delete. The class defines no equals or
 * hashCode, so two instances holding the same values are still unequal.
 */
public class ComponentApplicationScanData implements ComponentApplicationScan {
  private String lastScanId;
  private String applicationPublicId;
  private String stageTypeId;
  private EntityId repositoryId;
  private String namespace;
  private String name;
  private String componentLastEvaluatedVersion;
  private String scanTargetRegex;
  private List<String> scanTriggerRegexes;
  /**
   * Boxed Integer, so a missing delay can be held as null instead of zero.
   */
  private Integer evaluationDelay;

  /**
   * The no-argument constructor plus the setters let a mapper build instances field by field;
   * every field starts null.
   */
  public ComponentApplicationScanData() {
  }

  /**
   * Arguments are stored as given with no null checks, in the same order as the store's save and
   * update parameters.
   */
  public ComponentApplicationScanData(String lastScanId, String applicationPublicId, String stageTypeId,
                                      EntityId repositoryId, String namespace, String name,
                                      String componentLastEvaluatedVersion, String scanTargetRegex,
                                      List<String> scanTriggerRegexes, Integer evaluationDelay) {
    this.lastScanId = lastScanId;
    this.applicationPublicId = applicationPublicId;
    this.stageTypeId = stageTypeId;
    this.repositoryId = repositoryId;
    this.namespace = namespace;
    this.name = name;
    this.componentLastEvaluatedVersion = componentLastEvaluatedVersion;
    this.scanTargetRegex = scanTargetRegex;
    // The list is kept by reference, not copied, so later changes to the caller's list show up
    // here; the setter below behaves the same way.
    this.scanTriggerRegexes = scanTriggerRegexes;
    this.evaluationDelay = evaluationDelay;
  }

  @Override
  public String getLastScanId() {
    return lastScanId;
  }

  public void setLastScanId(final String lastScanId) {
    this.lastScanId = lastScanId;
  }

  @Override
  public String getApplicationPublicId() {
    return applicationPublicId;
  }

  public void setApplicationPublicId(final String applicationPublicId) {
    this.applicationPublicId = applicationPublicId;
  }

  @Override
  public String getStageTypeId() {
    return stageTypeId;
  }

  public void setStageTypeId(final String stageTypeId) {
    this.stageTypeId = stageTypeId;
  }

  @Override
  public EntityId getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final EntityId repositoryId) {
    this.repositoryId = repositoryId;
  }

  @Override
  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(final String namespace) {
    this.namespace = namespace;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public String getComponentLastEvaluatedVersion() {
    return componentLastEvaluatedVersion;
  }

  public void setComponentLastEvaluatedVersion(final String componentLastEvaluatedVersion) {
    this.componentLastEvaluatedVersion = componentLastEvaluatedVersion;
  }

  @Override
  public String getScanTargetRegex() {
    return scanTargetRegex;
  }

  public void setScanTargetRegex(final String scanTargetRegex) {
    this.scanTargetRegex = scanTargetRegex;
  }

  @Override
  public List<String> getScanTriggerRegexes() {
    return scanTriggerRegexes;
  }

  public void setScanTriggerRegexes(final List<String> scanTriggerRegexes) {
    this.scanTriggerRegexes = scanTriggerRegexes;
  }

  @Override
  public Integer getEvaluationDelay() {
    return evaluationDelay;
  }

  public void setEvaluationDelay(final Integer evaluationDelay) {
    this.evaluationDelay = evaluationDelay;
  }

  /**
   * Prints every field; string fields are quoted, so a null name shows as name='null' while a null
   * list shows as scanTriggerRegexes=null.
   */
  @Override
  public String toString() {
    return "ComponentApplicationScanData{" +
            "lastScanId='" + lastScanId + '\'' +
            ", applicationPublicId='" + applicationPublicId + '\'' +
            ", stageTypeId='" + stageTypeId + '\'' +
            ", repositoryId=" + repositoryId +
            ", namespace='" + namespace + '\'' +
            ", name='" + name + '\'' +
            ", componentLastEvaluatedVersion='" + componentLastEvaluatedVersion + '\'' +
            ", scanTargetRegex='" + scanTargetRegex + '\'' +
            ", scanTriggerRegexes=" + scanTriggerRegexes +
            ", evaluationDelay=" + evaluationDelay +
            '}';
  }
}
