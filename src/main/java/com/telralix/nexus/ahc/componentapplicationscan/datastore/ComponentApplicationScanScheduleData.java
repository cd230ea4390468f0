/*
 * Holds one scheduled scan of a component: its repository, its namespace, name and version, and
 * the times its scan was scheduled and started. It is a mutable bean. It is filled either through
 * the six-argument constructor or through the no-argument constructor and the setters, and it is
 * read through the getters it overrides from ComponentApplicationScanSchedule.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanSchedule;

import java.util.Date;

import org.sonatype.nexus.common.entity.EntityId;

public class ComponentApplicationScanScheduleData implements ComponentApplicationScanSchedule {
  private EntityId repositoryId;
  private String namespace;
  private String name;
  private String version;
  private Date scanScheduledTime;
  private Date scanStartedTime;

  /**
   * Leaves every field null, so a caller using it must set each value it needs through the
   * setters.
   */
  public ComponentApplicationScanScheduleData() {
  }

  public ComponentApplicationScanScheduleData(EntityId repositoryId, String namespace, String name, String version,
                                              Date scanScheduledTime, Date scanStartedTime) {
    this.repositoryId = repositoryId;
    this.namespace = namespace;
    this.name = name;
    this.version = version;
    this.scanScheduledTime = scanScheduledTime;
    this.scanStartedTime = scanStartedTime;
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
  public String getVersion() {
    return version;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  /**
   * Returns the stored Date object itself, not a copy, so changing the result changes this record;
   * the scan start time getter behaves the same way.
   */
  @Override
  public Date getScanScheduledTime() {
    return scanScheduledTime;
  }

  public void setScanScheduledTime(final Date scanScheduledTime) {
    this.scanScheduledTime = scanScheduledTime;
  }

  @Override
  public Date getScanStartedTime() {
    return scanStartedTime;
  }

  public void setScanStartedTime(final Date scanStartedTime) {
    this.scanStartedTime = scanStartedTime;
  }

  @Override
  public String toString() {
    // Renders all six fields and quotes the three string ones; null fields print as null.
    return "ComponentApplicationScanScheduleData{" +
            "repositoryId=" + repositoryId +
            ", namespace='" + namespace + '\'' +
            ", name='" + name + '\'' +
            ", version='" + version + '\'' +
            ", scanScheduledTime=" + scanScheduledTime +
            ", scanStartedTime=" + scanStartedTime +
            '}';
  }
}
