/*
 * Wraps the Properties a scan runs with. Reads and writes go straight to that one object, so
 * changes show through getProperties.
 */
package com.telralix.insight.scan.model;

import java.util.Properties;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The named settings a scan was made with.
 */
public class ScanConfiguration {
  private final Properties properties;

  public ScanConfiguration(final Properties properties) {
    // Null properties are refused here.
    this.properties = checkNotNull(properties);
  }

  public Properties getProperties() {
    return properties;
  }

  public String getProperty(final String name) {
    return properties.getProperty(name);
  }

  public void setProperty(final String name, final String value) {
    properties.setProperty(name, value);
  }
}
