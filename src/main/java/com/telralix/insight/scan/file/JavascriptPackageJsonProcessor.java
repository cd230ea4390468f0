package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import de.schlichtherle.truezip.file.TFile;

import java.io.InputStream;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a package.json into CycloneDX JSON: the package itself and those of its dependencies that
 * name one exact version (not a range).
 */
public class JavascriptPackageJsonProcessor {
  private final Logger log = LoggerFactory.getLogger(JavascriptPackageJsonProcessor.class);

  /**
   * Used with matches(), so the whole value must be major.minor.patch with an optional prerelease:
   * "^1.2.3", "~1.2.3", "1.x", "latest" and "1.2.3+build" are left out.
   */
  private static final Pattern EXACT_VERSION = Pattern.compile("\\d+\\.\\d+\\.\\d+(-[\\w.-]+)?");

  public String process(final TFile file) {
    // Every name is kept; the includeResourceName filter of the visitor-based overload is not
    // applied.
    return ManifestProcessResult.sbom(log, file, "npm", JavascriptPackageJsonProcessor::read, name -> true);
  }

  /**
   * Reads a package.json or a bower.json, which share these fields.
   */
  static Multimap<String, String> read(final InputStream in) throws Exception {
    JsonNode root = new ObjectMapper().readTree(in);
    Multimap<String, String> packages = LinkedHashMultimap.create();
    // A missing name or version reads as "", which sbom drops as blank.
    packages.put(root.path("name").asText(), root.path("version").asText());
    // Only "dependencies" is read, not devDependencies or peerDependencies.
    root.path("dependencies").fields().forEachRemaining(entry -> {
      if (EXACT_VERSION.matcher(entry.getValue().asText()).matches()) {
        packages.put(entry.getKey(), entry.getValue().asText());
      }
    });
    return packages;
  }
}
