package com.telralix.insight.scan.config;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Completes scan properties: alias names are turned into their canonical names, and unset properties
 * take their default values.
 */
public class ScanPropertiesLoader {
  private static final String DEFAULTS_RESOURCE = "scan-defaults.properties";

  private static final Map<String, String> ALIASES = ImmutableMap.of(
      "includes", "fileIncludes",
      "excludes", "fileExcludes");

  /**
   * Renames alias properties to their canonical names; a value already set under the canonical name wins.
   */
  public void resolveAliases(final Properties properties) {
    ALIASES.forEach((alias, name) -> {
      // The alias is removed even when the canonical name is already set, so it never stays
      // behind. The explicit "fileIncludes" then wins over "includes".
      Object value = properties.remove(alias);
      if (value != null) {
        properties.putIfAbsent(name, value);
      }
    });
  }

  /**
   * Sets each unset property to its default, read from {@code defaultsFile}, or when that is null from
   * the defaults shipped with the scanner.
   */
  public void loadDefaults(final Properties properties, @Nullable final File defaultsFile) throws IOException {
    Properties defaults = new Properties();
    // The bundled resource is looked up beside this class. A missing one comes back as null rather
    // than throwing, hence the check below.
    try (InputStream in = defaultsFile != null
        ? new FileInputStream(defaultsFile)
        : ScanPropertiesLoader.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
      if (in == null) {
        throw new IOException("Missing resource " + DEFAULTS_RESOURCE);
      }
      defaults.load(in);
    }
    // Only unset keys take a default; values already present are never overwritten.
    defaults.forEach(properties::putIfAbsent);
  }
}
