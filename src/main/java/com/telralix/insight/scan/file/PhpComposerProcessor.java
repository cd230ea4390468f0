/*
 * Reads each entry of a composer.lock's "packages" array as a name and version and passes them to
 * the shared manifest conversion. That conversion builds composer package URLs and skips blank or
 * excluded names.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import de.schlichtherle.truezip.file.TFile;

/**
 * Turns the "packages" of a composer.lock (not its "packages-dev") into CycloneDX JSON.
 */
public class PhpComposerProcessor {
  private final FileVisitor fileVisitor;

  public PhpComposerProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile file) {
    return ManifestProcessResult.sbom(fileVisitor, file, "composer", in -> {
      Multimap<String, String> packages = LinkedHashMultimap.create();
      // A missing "packages" gives a missing node with no elements, so the result is an SBOM with
      // no components. An entry without a name or version reads as an empty string, which the
      // shared conversion skips as blank.
      for (JsonNode node : new ObjectMapper().readTree(in).path("packages")) {
        packages.put(node.path("name").asText(), node.path("version").asText());
      }
      return packages;
    });
  }
}
