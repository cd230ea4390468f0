package com.telralix.insight.scan.file;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import de.schlichtherle.truezip.file.TFile;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlTable;

/**
 * Turns the packages of a Cargo.lock that come from a source (not the workspace's own crates) into
 * CycloneDX JSON, with a request to scan the vendor folder beside it when there is one.
 */
public class CargoProcessor {
  private final FileVisitor fileVisitor;

  public CargoProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public ManifestProcessResult process(final TFile file) {
    String content = ManifestProcessResult.sbom(fileVisitor, file, "cargo", in -> {
      // A lock without packages gives an empty SBOM. Duplicate name and version pairs collapse,
      // while several versions of one crate are all kept.
      TomlArray crates = Toml.parse(in).getArrayOrEmpty("package");
      Multimap<String, String> packages = LinkedHashMultimap.create();
      for (int i = 0; i < crates.size(); i++) {
        TomlTable crate = crates.getTable(i);
        // A package without a source is the workspace's own crate, so it stays out.
        if (crate.contains("source")) {
          packages.put(crate.getString("name"), crate.getString("version"));
        }
      }
      return packages;
    });
    return new ManifestProcessResult(content, ManifestProcessResult.modules(fileVisitor, file, "vendor"));
  }
}
