/*
 * Turns a pubspec.lock file into an SBOM JSON string listing its non-dev packages, or returns null
 * when the pub format is disabled or the file can't be read as YAML. The YAML is read into a
 * Jackson tree. Each entry under the top-level packages key that has a dependency field not ending
 * in " dev" and a non-blank version is checked against the shared FileVisitor's
 * includeResourceName. Each entry that passes becomes a library component with a pub purl.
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
import org.slf4j.Logger;

public class PubSpecLockProcessor {

  private final Logger log;
  private final FileVisitor fileVisitor;

  public PubSpecLockProcessor(FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(TFile file) {
    // Disabled unless the system property pub-format-enabled is exactly "true"; any other value,
    // or none, returns null.
    if (!"true".equals(System.getProperty("pub-format-enabled"))) {
      return null;
    }
    log.debug("Processing pubspec.lock file: {}", file.getAbsolutePath());

    JsonNode jsonNode = null;
    try {
      jsonNode = new ObjectMapper(new YAMLFactory()).readTree(new TFileInputStream(file));
    } catch (IOException e) {
      log.error("Failed to process pubspec.lock file as yaml: {}", e.getMessage(), e);
      return null;
    }

    List<Component> bomComponents = new ArrayList<>();
    // Only the top-level packages key is read; every other section is skipped.
    Iterator<Map.Entry<String, JsonNode>> fieldIterator = jsonNode.fields();
    while (fieldIterator.hasNext()) {
      Map.Entry<String, JsonNode> field = fieldIterator.next();
      if(!"packages".equals(field.getKey())) {
        continue;
      }

      JsonNode packagesNode = field.getValue();
      packagesNode.fields().forEachRemaining(dependency -> {

        String dependencyType = getFieldValue(dependency.getValue(), "dependency");

        // Entries without a dependency field are dropped, as are values like "direct dev", while
        // "direct main" or "transitive" are kept.
        if(dependencyType == null || dependencyType.endsWith(" dev")) {
          return;
        }

        String name = dependency.getKey();
        // A version given as a nested object reads as empty text, so the blank check below drops
        // it.
        String version = getFieldValue(dependency.getValue(), "version");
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

  private String getFieldValue(JsonNode jsonNode, String fieldName) {
    JsonNode field = jsonNode.get(fieldName);
    return field != null ? field.asText() : null;
  }

  /**
   * The purl is built from the name and version the created component carries; invalid coordinates
   * give null and the caller skips that package.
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
