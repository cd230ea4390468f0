/*
 * Turns a pubspec.yaml file into an SBOM JSON string built from its top-level dependencies, or
 * returns null when the pub format is disabled or the file can't be read as YAML. Each
 * dependency's constraint is reduced to one version with semver4j. Names passing the shared
 * FileVisitor's includeResourceName become library components with pub purls.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;
import org.semver4j.RangesList;
import org.semver4j.RangesListFactory;
import org.slf4j.Logger;

public class PubSpecProcessor {

  private final Logger log;
  private final FileVisitor fileVisitor;

  public PubSpecProcessor(FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(TFile file) {
    // Disabled unless the system property pub-format-enabled is exactly "true"; any other value,
    // or none, returns null.
    if (!"true".equals(System.getProperty("pub-format-enabled"))) {
      return null;
    }
    log.debug("Processing pubspec.yaml file: {}", file.getAbsolutePath());

    JsonNode jsonNode = null;
    try {
      jsonNode = new ObjectMapper(new YAMLFactory()).readTree(new TFileInputStream(file));
    } catch (IOException e) {
      log.error("Failed to process pubspec.yaml file as yaml: {}", e.getMessage(), e);
      return null;
    }


    List<Component> bomComponents = new ArrayList<>();
    Iterator<Map.Entry<String, JsonNode>> fieldIterator = jsonNode.fields();
    while (fieldIterator.hasNext()) {
      Map.Entry<String, JsonNode> field = fieldIterator.next();
      // Only the top-level dependencies key is read, so dev_dependencies never contribute.
      if(!"dependencies".equals(field.getKey())) {
        continue;
      }

      JsonNode dependenciesNode = field.getValue();
      dependenciesNode.fields().forEachRemaining(dependency -> {
        String name = dependency.getKey();
        // A nested value such as an sdk, git or path table reads as empty text, which
        // getFirstVersionFromRange turns into null and the blank check then drops.
        String version = dependency.getValue().asText();
        version = getFirstVersionFromRange(version);

        if (StringUtils.isAnyBlank(name, version)) {
          log.debug("Unable to determine the dependency name and/or exact version for {}.", dependency);
          return;
        }

        if (isNotSensitiveContent(name)) {
          Component component = createBasicComponent(name, version);
          if (component != null) {
            bomComponents.add(component);
          }
        }
      });
    }
    try {
      // Called even when no component survived; a generator failure is rethrown unchecked.
      return SbomUtils.createSbomJsonString(bomComponents);
    }
    catch (GeneratorException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reduces a constraint to one concrete version by parsing it with semver4j and taking the
   * version of the first range in the first alternative group, so an exact "1.2.3" gives 1.2.3.
   * Blank input, text that can't be parsed, or a parse with no ranges (which throws
   * IndexOutOfBoundsException) all give null.
   */
  private String getFirstVersionFromRange(String version) {
    if (StringUtils.isBlank(version)) {
      return null;
    }
    try {
      RangesList rangesList = RangesListFactory.create(version);
      return rangesList.get().get(0).get(0).getRangeVersion().getVersion();
    } catch (RuntimeException e) {
      log.debug("Unable to determine the exact version for {}", version);
      return null;
    }
  }

  /**
   * The purl is built from the name and version the created component carries; invalid coordinates
   * give null and the caller skips that dependency.
   */
  private Component createBasicComponent(final String name, final String version) {
    Component component = SbomUtils.createLibraryComponent(name, version);
    try {
      PackageURLBuilder packageURLBuilder = PackageURLBuilder
          .aPackageURL()
          .withType("pub")
          .withName(component.getName())
          .withVersion(component.getVersion());

      component.setPurl(packageURLBuilder.build().canonicalize());
    } catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the pubspec.yaml file", e);
      return null;
    }
    return component;
  }

  /**
   * True means the name may be reported; the decision belongs to FileVisitor.
   */
  private boolean isNotSensitiveContent(final String name) {
    return fileVisitor.includeResourceName(name);
  }
}
