/*
 * Parses the scan properties once into final fields: three boolean switches, the proprietary
 * package list that includeResourceName checks against, and the archive detector built from
 * archiveTypes.
 */
package com.telralix.insight.scan.file;

import com.google.common.base.Splitter;
import com.telralix.insight.scan.archive.SupportedArchiveTypes;

import de.schlichtherle.truezip.file.TArchiveDetector;

import java.util.List;
import java.util.Properties;

/**
 * The settings of a file scan, read from the scan's configuration properties.
 */
public class Config {
  public final boolean hashJavaTypes;

  public final boolean excludeMavenDependencyManagement;

  public final boolean bowerScanningEnabled;

  public final List<String> proprietaryPackages;

  public final TArchiveDetector archiveDetector;

  public Config(final Properties properties) {
    // parseBoolean gives true only for true in any letter case, so an unset or misspelled value
    // turns the switch off.
    hashJavaTypes = Boolean.parseBoolean(properties.getProperty("hashJavaTypes"));
    excludeMavenDependencyManagement = Boolean.parseBoolean(properties.getProperty("excludeMavenDependencyManagement"));
    bowerScanningEnabled = Boolean.parseBoolean(properties.getProperty("bowerScanningEnabled"));
    // For example, " com.acme, ,@acme" gives [com.acme, @acme], and an unset property gives an
    // empty list.
    proprietaryPackages = Splitter.on(',').trimResults().omitEmptyStrings()
        .splitToList(properties.getProperty("proprietaryPackages", ""));
    archiveDetector = SupportedArchiveTypes.newArchiveDetector(
        new SupportedArchiveTypes().getSupportedArchiveTypes(properties));
  }
}
