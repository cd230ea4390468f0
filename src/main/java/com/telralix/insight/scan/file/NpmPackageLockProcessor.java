package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

/**
 * Turns an npm, pnpm or yarn lock file into CycloneDX JSON, with a request to scan the node_modules
 * folder beside it when there is one.
 */
public class NpmPackageLockProcessor {
  private final FileVisitor fileVisitor;

  private final NpmManifestFileReader reader;

  public NpmPackageLockProcessor(final FileVisitor fileVisitor, final NpmManifestFileReader reader) {
    this.fileVisitor = fileVisitor;
    this.reader = reader;
  }

  public ManifestProcessResult process(final TFile file) {
    // The two parts are independent: the module request is still made when the lock file cannot be
    // read and content is null.
    return new ManifestProcessResult(ManifestProcessResult.sbom(fileVisitor, file, "npm", reader),
        ManifestProcessResult.modules(fileVisitor, file, "node_modules"));
  }
}
