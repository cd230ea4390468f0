package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.telralix.insight.scan.model.ItemContentType;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * Turns the pinned requirements ({@code name==version}) of a requirements.txt file into a CycloneDX
 * JSON string; ranges, options, URLs and paths are left out.
 */
public class PythonRequirementsProcessor {
  /**
   * A name, optional extras, == or === and a version, then optionally markers, a comment or a line
   * continuation.
   */
  private static final Pattern PINNED_REQUIREMENT = Pattern.compile(
      "^([A-Za-z0-9][A-Za-z0-9._-]*)\\s*(?:\\[[^\\]]*])?\\s*===?\\s*([A-Za-z0-9][A-Za-z0-9._!+-]*)\\s*(?:[;#\\\\].*)?$");

  private final Logger log;

  private final FileVisitor fileVisitor;

  public PythonRequirementsProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing requirements file: {}", file.getAbsolutePath());
    // Keeps first-seen order and drops a requirement repeated in the file.
    Set<Component> components = new LinkedHashSet<>();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // The whole trimmed line must match. "requests[security]==2.31.0 ; python_version>'3'"
        // gives requests at 2.31.0; "requests>=2.0" and "-r other.txt" give nothing.
        Matcher matcher = PINNED_REQUIREMENT.matcher(line.trim());
        // Extras are not kept in the component, and the name is used as written.
        if (matcher.matches() && fileVisitor.includeResourceName(matcher.group(1))) {
          Component component = createPypiComponent(log, matcher.group(1), matcher.group(2));
          if (component != null) {
            // A line ending in '\' still matches, and its continuation lines (such as
            // "--hash=...") match nothing and are ignored.
            components.add(component);
          }
        }
      }
      return SbomUtils.createSbomJsonString(new ArrayList<>(components));
    }
    catch (Exception e) {
      // Failures reach the caller as unchecked exceptions.
      throw new RuntimeException(e);
    }
  }

  /**
   * A pypi component, or null when its coordinates make no valid package URL; Pipfile.lock's entries too.
   */
  static Component createPypiComponent(final Logger log, final String name, final String version) {
    Component component = SbomUtils.createLibraryComponent(name, version);
    try {
      // The purl type comes from ItemContentType.PYTHON_REQUIREMENTS, shared by requirements.txt
      // and Pipfile.lock entries.
      component.setPurl(PackageURLBuilder.aPackageURL()
          .withType(ItemContentType.PYTHON_REQUIREMENTS.format)
          .withName(name)
          .withVersion(version)
          .build().canonicalize());
      return component;
    }
    catch (MalformedPackageURLException e) {
      // Callers skip the null, so one bad line or entry leaves the rest of the file in the output.
      log.debug("Invalid coordinates {}=={} found in a Python manifest", name, version, e);
      return null;
    }
  }
}
