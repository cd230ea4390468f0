package com.telralix.insight.scan.file;

/**
 * How an imported SBOM is written, named as the upper-cased file extensions that carry it.
 */
public enum SbomFormat {
  /**
   * Each name must stay its file extension upper-cased.
   */
  JSON,
  XML
}
