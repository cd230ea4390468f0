/*
 * Splits a DESCRIPTION file into Key: value fields and returns the single package that its Package
 * and Version fields name, or nothing when either field is missing.
 */
package com.telralix.insight.scan.file;

import com.google.common.collect.ImmutableMultimap;

import de.schlichtherle.truezip.file.TFile;

import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Turns an R package's DESCRIPTION file into CycloneDX JSON: the package its "Package" and "Version"
 * fields name.
 */
public class CranPackageProcessor {
  private final FileVisitor fileVisitor;

  public CranPackageProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile file) {
    return ManifestProcessResult.sbom(fileVisitor, file, "cran", in -> {
      Map<String, String> fields = new HashMap<>();
      for (String line : new String(in.readAllBytes(), UTF_8).split("\r?\n")) {
        // The limit of 2 keeps later colons in the value, so Title: A: B gives the key Title and
        // the value A: B.
        String[] field = line.split(":", 2);
        // Indented lines continue the previous field and are dropped, and a repeated key keeps its
        // last value.
        if (field.length == 2 && !line.startsWith(" ") && !line.startsWith("\t")) {
          fields.put(field[0], field[1].trim());
        }
      }
      return fields.containsKey("Package") && fields.containsKey("Version")
          ? ImmutableMultimap.of(fields.get("Package"), fields.get("Version")) : ImmutableMultimap.of();
    });
  }
}
