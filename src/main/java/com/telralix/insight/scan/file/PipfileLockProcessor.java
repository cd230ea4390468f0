/*
 * Reads the "default" map of a Pipfile.lock and keeps the entries pinned with "==" whose names the
 * visitor includes. It builds pypi components through PythonRequirementsProcessor's shared helper
 * and writes them as CycloneDX JSON.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * Turns the "default" section of a Pipfile.lock file into a CycloneDX JSON string; the "develop"
 * section and entries without a pinned version (VCS, path) are left out.
 */
public class PipfileLockProcessor {
  private final Logger log;

  private final FileVisitor fileVisitor;

  public PipfileLockProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing Pipfile.lock file: {}", file.getAbsolutePath());
    try (InputStream inputStream = new TFileInputStream(file)) {
      JsonNode defaultSection = new ObjectMapper().readTree(inputStream).path("default");
      List<Component> components = new ArrayList<>();
      defaultSection.fields().forEachRemaining(entry -> {
        String version = entry.getValue().path("version").asText();
        // An entry with no version reads as an empty string, and one such as ">=1.0" lacks the
        // prefix, so both are skipped. "==2.31.0" passes.
        if (!version.startsWith("==") || !fileVisitor.includeResourceName(entry.getKey())) {
          return;
        }
        Component component = PythonRequirementsProcessor.createPypiComponent(log, entry.getKey(),
            StringUtils.removeStart(version, "=="));
        // Null means the coordinates made no valid package URL; the helper has already logged it.
        if (component != null) {
          components.add(component);
        }
      });
      return SbomUtils.createSbomJsonString(components);
    }
    catch (Exception e) {
      // Unlike the shared manifest conversion, which returns null, a read or parse failure here
      // reaches the caller as an unchecked exception.
      throw new RuntimeException(e);
    }
  }
}
