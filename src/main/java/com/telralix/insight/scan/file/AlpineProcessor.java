/*
 * Reads the apk installed database with DebianProcessor.readStanzas, which also accepts apk's
 * K:value lines. Each stanza with a non-blank P and V and a name that no proprietary package
 * covers becomes one library component. Its apk package URL is in the alpine namespace, with an
 * arch qualifier from A when that is set. Read and package URL errors are logged and give null,
 * while a generator failure is rethrown unchecked.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * Turns an apk installed database (stanzas with P: name, V: version and A: arch lines) into a
 * CycloneDX JSON string of the installed packages.
 */
public class AlpineProcessor {
  private final Logger log;
  private final FileVisitor fileVisitor;

  public AlpineProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing apk installed file: {}", file.getAbsolutePath());
    List<Component> components = new ArrayList<>();
    try {
      for (Map<String, String> stanza : DebianProcessor.readStanzas(file)) {
        String name = stanza.get("P");
        String version = stanza.get("V");
        // A stanza repeated in the file gives a repeated component, because nothing here removes
        // duplicates.
        if (!StringUtils.isAnyBlank(name, version) && fileVisitor.includeResourceName(name)) {
          components.add(DebianProcessor.packageComponent("apk", "alpine", name, version, stanza.get("A")));
        }
      }
      return SbomUtils.createSbomJsonString(components);
    }
    catch (IOException | MalformedPackageURLException e) {
      log.error("Failed to process apk installed file {}: {}", file.getAbsolutePath(), e.getMessage(), e);
      return null;
    }
    catch (GeneratorException e) {
      throw new RuntimeException(e);
    }
  }
}
