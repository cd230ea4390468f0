package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

/**
 * Turns a bower.json into CycloneDX JSON as {@link JavascriptPackageJsonProcessor} does a package.json,
 * with package URLs of type bower.
 */
public class BowerProcessor {
  private final FileVisitor fileVisitor;

  public BowerProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile file) {
    // Reuses the package.json reader; only the package URL type differs.
    return ManifestProcessResult.sbom(fileVisitor, file, "bower", JavascriptPackageJsonProcessor::read);
  }
}
