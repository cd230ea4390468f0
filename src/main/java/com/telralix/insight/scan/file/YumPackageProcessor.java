package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Turns a list of installed rpm packages, as {@code rpm -qa} prints it (one name-version-release.arch
 * a line), into a CycloneDX JSON string. Lines of another shape are left out. The list does not name
 * the distribution, so the rpm package URLs have no namespace.
 */
public class YumPackageProcessor {
  /**
   * The name may hold hyphens; version and release may not, and the arch follows the last dot.
   */
  private static final Pattern PACKAGE = Pattern.compile("^(.+)-([^-]+)-([^-]+)\\.([^.-]+)$");

  private final Logger log;
  private final FileVisitor fileVisitor;

  public YumPackageProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    // Uses the visitor's logger.
    log.debug("Processing rpm package list: {}", file.getAbsolutePath());
    List<Component> components = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new TFileInputStream(file), UTF_8))) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        // Trimmed so surrounding whitespace does not stop a match:
        // "openssl-libs-1.1.1k-5.el8.x86_64" gives openssl-libs, 1.1.1k, 5.el8, x86_64.
        Matcher matcher = PACKAGE.matcher(line.trim());
        // Names the visitor's include filter rejects are left out.
        if (matcher.matches() && fileVisitor.includeResourceName(matcher.group(1))) {
          // Version and release join with '-': 1.1.1k and 5.el8 give 1.1.1k-5.el8.
          components.add(DebianProcessor.packageComponent("rpm", null, matcher.group(1),
              matcher.group(2) + "-" + matcher.group(3), matcher.group(4)));
        }
      }
      return SbomUtils.createSbomJsonString(components);
    }
    catch (IOException | MalformedPackageURLException e) {
      // A read or package-URL failure is logged and gives null instead of throwing.
      log.error("Failed to process rpm package list {}: {}", file.getAbsolutePath(), e.getMessage(), e);
      return null;
    }
    catch (GeneratorException e) {
      // A generator failure is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }
}
