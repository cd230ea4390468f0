package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * Turns the external module dependencies a build.gradle file declares, in string notation
 * ({@code implementation 'g:a:v[:classifier][@ext]'}) or map notation
 * ({@code implementation group: 'g', name: 'a', version: 'v'}), into a CycloneDX JSON string.
 * {@code $name} and {@code ${name}} are resolved from simple string assignments in the same file;
 * test, compileOnly and buildscript classpath dependencies are left out, as Maven's test and
 * provided scopes are.
 */
public class GradleBuildProcessor {
  /**
   * Groups 2 and 3 may hold "$" and braces, to be resolved later. Example: "implementation
   * 'org.x:lib:$v:tests@zip'" gives org.x, lib, $v, classifier tests, extension zip.
   */
  private static final Pattern STRING_NOTATION = Pattern.compile(
      "^\\s*(\\w+)\\s*\\(?\\s*['\"]([\\w.\\-${}]+):([\\w.\\-${}]+):([^:@'\"\\s]+)(?::([^:@'\"\\s]+))?(?:@(\\w+))?['\"]",
      Pattern.MULTILINE);

  /**
   * The keys must come in the order group, name, version, then optional classifier and ext; map
   * entries in another order are not matched.
   */
  private static final Pattern MAP_NOTATION = Pattern.compile(
      "^\\s*(\\w+)\\s*\\(?\\s*group\\s*:\\s*['\"]([^'\"]+)['\"]\\s*,\\s*name\\s*:\\s*['\"]([^'\"]+)['\"]\\s*,"
          + "\\s*version\\s*:\\s*['\"]([^'\"]+)['\"](?:\\s*,\\s*classifier\\s*:\\s*['\"]([^'\"]+)['\"])?"
          + "(?:\\s*,\\s*ext\\s*:\\s*['\"]([^'\"]+)['\"])?", Pattern.MULTILINE);

  /**
   * {@code def name = 'value'}, {@code ext.name = 'value'} or a plain {@code name = 'value'} line (as in an ext block).
   */
  private static final Pattern PROPERTY = Pattern.compile(
      "^\\s*(?:def\\s+|ext\\.)?(\\w+)\\s*=\\s*['\"]([^'\"$]+)['\"]", Pattern.MULTILINE);

  private static final Pattern REFERENCE = Pattern.compile("\\$\\{?(\\w+)}?");

  private final Logger log;

  private final FileVisitor fileVisitor;

  public GradleBuildProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    // Shares the visitor's logger.
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing build.gradle file: {}", file.getAbsolutePath());
    try (InputStream inputStream = new TFileInputStream(file)) {
      // Whole-line // comments are removed so commented-out dependencies and properties are not
      // read; comments after code on a line stay.
      String text = IOUtils.toString(inputStream, StandardCharsets.UTF_8).replaceAll("(?m)^\\s*//.*$", "");
      Map<String, String> properties = new HashMap<>();
      Matcher property = PROPERTY.matcher(text);
      // A later assignment to a name overwrites an earlier one. Values holding '$' are not
      // captured, so references never chain.
      while (property.find()) {
        properties.put(property.group(1), property.group(2));
      }
      // Keeps first-seen order and, by Component's equality, drops a dependency declared twice.
      Set<Component> components = new LinkedHashSet<>();
      // String-notation components always come before map-notation ones, whatever their order in
      // the file.
      addComponents(STRING_NOTATION.matcher(text), properties, components);
      addComponents(MAP_NOTATION.matcher(text), properties, components);
      return SbomUtils.createSbomJsonString(new ArrayList<>(components));
    }
    catch (Exception e) {
      // Unlike ManifestProcessResult.sbom, which returns null, a failure here reaches the caller
      // as an unchecked exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * Groups: 1 configuration, 2 group, 3 name, 4 version, 5 classifier, 6 extension.
   */
  private void addComponents(final Matcher matcher, final Map<String, String> properties,
                             final Set<Component> components) {
    while (matcher.find()) {
      String configuration = matcher.group(1);
      // Any configuration containing "test" in any case is skipped, such as testImplementation or
      // androidTestImplementation.
      if (StringUtils.containsIgnoreCase(configuration, "test") || "compileOnly".equals(configuration)
          || "classpath".equals(configuration)) {
        continue;
      }
      String groupId = resolve(matcher.group(2), properties);
      String artifactId = resolve(matcher.group(3), properties);
      String version = resolve(matcher.group(4), properties);
      // Null when absent. In the check below it concatenates as "null", which holds no '$'.
      String classifier = resolve(matcher.group(5), properties);
      // an unresolved reference, or a range or dynamic version, names no single component
      if (StringUtils.contains(groupId + artifactId + classifier, '$') || StringUtils.containsAny(version, "$[]()+")
          || !fileVisitor.includeResourceName(groupId) || !fileVisitor.includeResourceName(artifactId)) {
        continue;
      }
      // Every kept dependency is marked required, since the excluded configurations are already
      // skipped.
      Component component = SbomUtils.createLibraryComponent(artifactId, version);
      component.setGroup(groupId);
      component.setScope(Component.Scope.REQUIRED);
      try {
        // The extension is "jar" unless "@ext" or "ext:" gives one.
        component.setPurl(SbomUtils.createMavenPackageUrl(artifactId, groupId, version,
            Objects.toString(matcher.group(6), "jar"), classifier));
        components.add(component);
      }
      catch (MalformedPackageURLException e) {
        // Only this dependency is dropped; the rest of the file is still read.
        log.debug("Invalid coordinates found in the build.gradle file", e);
      }
    }
  }

  /**
   * The value with its references replaced; a reference to an unknown name stays as it is.
   */
  private String resolve(final String value, final Map<String, String> properties) {
    if (value == null) {
      return null;
    }
    Matcher matcher = REFERENCE.matcher(value);
    StringBuilder resolved = new StringBuilder();
    // Example: "${springVersion}" with springVersion = '5.3.1' becomes "5.3.1". An unknown name
    // stays "${springVersion}", and the '$' check then drops the dependency.
    while (matcher.find()) {
      matcher.appendReplacement(resolved,
          Matcher.quoteReplacement(properties.getOrDefault(matcher.group(1), matcher.group())));
    }
    return matcher.appendTail(resolved).toString();
  }
}
