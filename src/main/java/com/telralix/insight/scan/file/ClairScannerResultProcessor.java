/*
 * Reads the report as JSON and walks its vulnerabilities array, taking the package name, the
 * version and the distribution before the colon of the namespace from each entry. An entry is
 * skipped when any of these is blank or its name is proprietary. The others become library
 * components without an arch, kept once per package URL in first-seen order. Read and package URL
 * faults are logged and give null, and generator faults are rethrown unchecked.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.packageurl.MalformedPackageURLException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * Turns a container scanner's report (an image's "vulnerabilities", each naming its package by
 * featurename, featureversion and the distribution namespace, e.g. debian:9) into a CycloneDX JSON
 * string of the distinct packages: apk for alpine, deb for debian and ubuntu, rpm for the others.
 */
public class ClairScannerResultProcessor {
  private static final ObjectMapper JSON = new ObjectMapper();

  private final Logger log;
  private final FileVisitor fileVisitor;

  public ClairScannerResultProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing container scanner report: {}", file.getAbsolutePath());
    // The map is keyed by canonical package URL, so several vulnerabilities of one package add a
    // single component.
    Map<String, Component> components = new LinkedHashMap<>();
    try (InputStream in = new TFileInputStream(file)) {
      // path never gives null: a missing vulnerabilities field gives an empty iteration, and
      // missing text fields read as empty strings, which the blank check then skips.
      for (JsonNode vulnerability : JSON.readTree(in).path("vulnerabilities")) {
        String name = vulnerability.path("featurename").asText();
        String version = vulnerability.path("featureversion").asText();
        // For example, debian:9 gives debian, and a namespace without a colon is taken whole.
        String distribution = StringUtils.substringBefore(vulnerability.path("namespace").asText(), ":");
        if (!StringUtils.isAnyBlank(name, version, distribution) && fileVisitor.includeResourceName(name)) {
          Component component = DebianProcessor.packageComponent(purlType(distribution), distribution, name,
              version, null);
          components.putIfAbsent(component.getPurl(), component);
        }
      }
      return SbomUtils.createSbomJsonString(new ArrayList<>(components.values()));
    }
    catch (IOException | MalformedPackageURLException e) {
      log.error("Failed to process container scanner report {}: {}", file.getAbsolutePath(), e.getMessage(), e);
      return null;
    }
    catch (GeneratorException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Any value other than alpine, debian or ubuntu, including an unknown name, maps to rpm, and the
   * match is case-sensitive.
   */
  private static String purlType(final String distribution) {
    switch (distribution) {
      case "alpine":
        return "apk";
      case "debian":
      case "ubuntu":
        return "deb";
      default:
        return "rpm";
    }
  }
}
