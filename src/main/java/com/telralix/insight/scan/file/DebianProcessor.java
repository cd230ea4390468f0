package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Turns a dpkg status file (stanzas of Package, Version, Architecture and Status fields) into a
 * CycloneDX JSON string of the installed packages. The file does not name the distribution, so the
 * deb package URLs have no namespace.
 */
public class DebianProcessor {
  private final Logger log;
  private final FileVisitor fileVisitor;

  public DebianProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  /**
   * Gives null when the file cannot be read or a package URL cannot be built. A generator failure
   * is rethrown unchecked.
   */
  public String process(final TFile file) {
    log.debug("Processing dpkg status file: {}", file.getAbsolutePath());
    List<Component> components = new ArrayList<>();
    try {
      for (Map<String, String> stanza : readStanzas(file)) {
        String name = stanza.get("Package");
        String version = stanza.get("Version");
        // Only fully installed packages count; any other Status, e.g. "deinstall ok config-files",
        // is skipped.
        if ("install ok installed".equals(stanza.get("Status")) && !StringUtils.isAnyBlank(name, version)
            && fileVisitor.includeResourceName(name)) {
          components.add(packageComponent("deb", null, name, version, stanza.get("Architecture")));
        }
      }
      return SbomUtils.createSbomJsonString(components);
    }
    catch (IOException | MalformedPackageURLException e) {
      log.error("Failed to process dpkg status file {}: {}", file.getAbsolutePath(), e.getMessage(), e);
      return null;
    }
    catch (GeneratorException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The blank-line separated stanzas of "Key: value" (or apk's "K:value") lines; continuation lines,
   * which start with white space, are left out.
   */
  static List<Map<String, String>> readStanzas(final TFile file) throws IOException {
    List<Map<String, String>> stanzas = new ArrayList<>();
    Map<String, String> stanza = new HashMap<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new TFileInputStream(file), UTF_8))) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        // A blank line starts a new map. It joins the list only on its first field, so runs of
        // blank lines give no empty stanzas.
        if (line.trim().isEmpty()) {
          stanza = new HashMap<>();
        }
        else if (!Character.isWhitespace(line.charAt(0)) && line.indexOf(':') > 0) {
          // The map is listed when its first field arrives and is then filled in place.
          if (stanza.isEmpty()) {
            stanzas.add(stanza);
          }
          // The split is at the first colon: "P:musl" gives P and musl, and "Version: 1:2.3" keeps
          // "1:2.3".
          stanza.put(StringUtils.substringBefore(line, ":"), StringUtils.substringAfter(line, ":").trim());
        }
      }
    }
    return stanzas;
  }

  /**
   * A library component of an operating system package, its package URL of the given type with the
   * arch qualifier when there is one.
   */
  static Component packageComponent(
      final String type, final String namespace, final String name, final String version, final String arch)
      throws MalformedPackageURLException {
    Component component = SbomUtils.createLibraryComponent(name, version);
    PackageURLBuilder builder = PackageURLBuilder.aPackageURL().withType(type).withNamespace(namespace)
        .withName(name).withVersion(version);
    // A blank or missing arch gives no qualifier.
    if (StringUtils.isNotBlank(arch)) {
      builder.withQualifier("arch", arch);
    }
    component.setPurl(builder.build().canonicalize());
    return component;
  }
}
