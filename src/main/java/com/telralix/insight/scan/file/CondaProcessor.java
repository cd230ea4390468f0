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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * Reads a conda package list: either an explicit spec (an {@code @EXPLICIT} line, then package URLs
 * such as {@code https://repo/main/linux-64/numpy-1.26.4-py311h64a7726_0.conda#md5}) or the output of
 * {@code conda list} ({@code name version build channel}) or {@code conda list --export}
 * ({@code name=version=build}). Gives whether the file is an explicit spec and its packages as a
 * CycloneDX JSON string.
 */
public class CondaProcessor {
  private static final String EXPLICIT = "@EXPLICIT";

  /**
   * The subdir and the file name of a package URL: name-version-build.(tar.bz2|conda), with an
   * optional #hash.
   */
  private static final Pattern PACKAGE_URL = Pattern.compile(
      "^.*/([^/]+)/([^/]+)-([^-/]+)-([^-/]+)\\.(tar\\.bz2|conda)(?:#.*)?$");

  private final Logger log;

  private final FileVisitor fileVisitor;

  public CondaProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public Pair<Boolean, String> process(final TFile file) {
    log.debug("Processing conda file: {}", file.getAbsolutePath());
    boolean explicit = false;
    List<Component> components = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // The flag is never reset. Lines before @EXPLICIT are read as list lines, and all lines
        // after it as package URLs.
        if (EXPLICIT.equals(line)) {
          explicit = true;
        }
        else if (!line.isEmpty() && !line.startsWith("#")) {
          addComponent(explicit ? fromPackageUrl(line) : fromListLine(line), components);
        }
      }
      return Pair.of(explicit, SbomUtils.createSbomJsonString(components));
    }
    catch (Exception e) {
      // Any failure, a read error included, fails the scan instead of giving null.
      throw new RuntimeException(e);
    }
  }

  /**
   * Name, version, build and subdir of a package URL, or null.
   */
  private String[] fromPackageUrl(final String line) {
    Matcher matcher = PACKAGE_URL.matcher(line);
    // ".../linux-64/scikit-learn-1.4.0-py311_0.conda#md5" gives scikit-learn, 1.4.0, py311_0 and
    // linux-64. Only the name may contain dashes.
    return matcher.matches()
        ? new String[]{matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(1)}
        : null;
  }

  /**
   * Name, version and build (when given) of a {@code conda list} line, or null.
   */
  private String[] fromListLine(final String line) {
    // "numpy=1.26.4=py311_0" splits on "="; "numpy 1.26.4 py311_0 conda-forge" splits on white
    // space, and the channel is ignored. A single field gives null.
    String[] parts = line.contains("=") ? line.split("=") : line.split("\\s+");
    return parts.length < 2 ? null
        : new String[]{parts[0], parts[1], parts.length > 2 ? parts[2] : null, null};
  }

  private void addComponent(final String[] coordinates, final List<Component> components) {
    // Unmatched lines (null) and proprietary names add nothing.
    if (coordinates == null || !fileVisitor.includeResourceName(coordinates[0])) {
      return;
    }
    Component component = SbomUtils.createLibraryComponent(coordinates[0], coordinates[1]);
    try {
      PackageURLBuilder builder = PackageURLBuilder.aPackageURL()
          .withType(ItemContentType.CONDA.format)
          .withName(component.getName())
          .withVersion(component.getVersion());
      // Qualifiers are set only when known; list lines never carry a subdir.
      if (coordinates[2] != null) {
        builder.withQualifier("build", coordinates[2]);
      }
      if (coordinates[3] != null) {
        builder.withQualifier("subdir", coordinates[3]);
      }
      component.setPurl(builder.build().canonicalize());
      components.add(component);
    }
    catch (MalformedPackageURLException e) {
      // A malformed package URL drops only that package; the rest of the file is still read.
      log.debug("Invalid coordinates found in the conda file", e);
    }
  }
}
