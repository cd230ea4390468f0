package com.telralix.insight.scan.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A scan: its configuration, facts about the client that made it, its summary, and whether any item
 * holds content produced by a third-party tool (an SBOM, a scanner's output).
 */
public class Scan {
  private final ScanSummary summary = new ScanSummary();

  /**
   * ScanWriter writes these before the first item or the summary, so facts put after that are not
   * written.
   */
  private final Map<String, String> client = new LinkedHashMap<>();

  /**
   * Null until set; ScanSession reads it on construction, so set it first.
   */
  private ScanConfiguration configuration;

  /**
   * Written with the summary, so it must be set before the summary is written.
   */
  private boolean hasThirdPartyScanContent;

  public ScanSummary getSummary() {
    return summary;
  }

  public ScanConfiguration getConfiguration() {
    return configuration;
  }

  public void setConfiguration(final ScanConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * Facts about the scanning client, in the order they were put.
   */
  public Map<String, String> getClient() {
    return client;
  }

  public boolean hasThirdPartyScanContent() {
    return hasThirdPartyScanContent;
  }

  public void setHasThirdPartyScanContent(final boolean hasThirdPartyScanContent) {
    this.hasThirdPartyScanContent = hasThirdPartyScanContent;
  }
}
