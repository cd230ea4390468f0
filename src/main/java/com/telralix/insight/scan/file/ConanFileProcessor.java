package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

/**
 * Turns a Conan manifest, read by the given reader, into CycloneDX JSON.
 */
public class ConanFileProcessor {
  private final FileVisitor fileVisitor;

  private final ManifestProcessResult.PackageReader reader;

  public ConanFileProcessor(final FileVisitor fileVisitor, final ManifestProcessResult.PackageReader reader) {
    this.fileVisitor = fileVisitor;
    this.reader = reader;
  }

  public String process(final TFile file) {
    // The reader decides the file format; either way the name and version pairs get the package
    // URL type conan.
    return ManifestProcessResult.sbom(fileVisitor, file, "conan", reader);
  }
}
