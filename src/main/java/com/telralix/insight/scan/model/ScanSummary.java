package com.telralix.insight.scan.model;

/**
 * When a scan started and ended (epoch millis) and how many items it holds.
 */
public class ScanSummary {
  private long startTime;

  private long endTime;

  private int itemCount;

  /**
   * Stamps the current time when called.
   */
  public void setStartTime() {
    startTime = System.currentTimeMillis();
  }

  public void setEndTime() {
    endTime = System.currentTimeMillis();
  }

  public void incrementItemCount() {
    // Not synchronized here; ScanSession increments it under its own lock.
    itemCount++;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public int getItemCount() {
    return itemCount;
  }
}
