/*
 * Reads a Maven POM with MavenXpp3Reader and turns its dependencies into an SBOM JSON string of
 * library components carrying Maven package URLs. Dependency management entries are either added
 * as extra dependencies or, when the config excludes them, used only to fill in missing versions
 * on direct dependencies. Each dependency is filtered on sensitive names, test or provided scope,
 * and blank or ranged coordinates. Its ${...} placeholders are then resolved against the POM's own
 * properties before a component is built. POMs under META-INF are skipped unless a licensed
 * feature allows them.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import groovy.lang.Tuple;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

public class MavenPomProcessor {

  private final Logger log;
  private final FileVisitor fileVisitor;

  /**
   * A dependency with no declared scope has a null scope, which is not in this list, so it is
   * kept.
   */
  private static final List<String> UNSUPPORTED_SCOPES = Arrays.asList("test", "provided");
  /**
   * The reluctant group takes the text between the nearest braces, so "${a}-${b}" gives a and then
   * b.
   */
  private static final Pattern PROPERTY_PATTERN = Pattern.compile("\\$\\{(.*?)}");

  /**
   * Constructor
   * @param fileVisitor a {@link FileVisitor}
   */
  public MavenPomProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  /**
   * Process a given pom.xml and convert its dependencies to an SBOM JSON string.
   *
   * @param file the {@link TFile} being processed.
   * @return the SBOM JSON string, or {@code null} if the file is skipped or has no dependencies
   */
  public String process(final TFile file) {

    String pomFilePath = file.getAbsolutePath();
    if(!shouldScanPomFilesInMetaInfDirectory() && isEmbeddedJarPomFile(pomFilePath)) {
      log.debug("Skipping embedded jar pom.xml file: {}", pomFilePath);
      return null;
    }

    log.debug("Processing pom.xml file: {}", pomFilePath);

    try (InputStream inputStream = new TFileInputStream(file) ) {
      final Model model = new MavenXpp3Reader().read(inputStream);

      // The list is copied so that adding management entries does not change the model's own
      // dependency list.
      List<Dependency> dependencies = new ArrayList<>(model.getDependencies());

      // add the dependencies from dependency management section,
      // these are processed and added alongside the real dependencies
      if (model.getDependencyManagement() != null && !fileVisitor.getConfig().excludeMavenDependencyManagement) {
        dependencies.addAll(model.getDependencyManagement().getDependencies());
      } else if(model.getDependencyManagement() != null && fileVisitor.getConfig().excludeMavenDependencyManagement) {
        // Managed versions are keyed by (groupId, artifactId) exactly as written, before any
        // property resolution. When a key repeats, the later entry wins. Only entries with a
        // non-blank, non-range version go into the map.
        HashMap<Tuple, String> componentVersionMappings = new HashMap<>();
        model.getDependencyManagement().getDependencies().stream().filter(this::isValidDependency)
          .forEach(it -> componentVersionMappings.put(new Tuple(it.getGroupId(), it.getArtifactId()), it.getVersion()));
        // Only direct dependencies with a group and artifact but a null or empty version are
        // filled in. setVersion changes the model's Dependency objects in place.
        dependencies.stream().filter(it -> isNotBlank(it.getGroupId()) && isNotBlank(it.getArtifactId()) && !isNotBlank(it.getVersion()))
          .filter(it -> componentVersionMappings.containsKey(new Tuple(it.getGroupId(), it.getArtifactId())))
          .forEach(it -> it.setVersion(componentVersionMappings.get(new Tuple(it.getGroupId(), it.getArtifactId()))));
      }

      // Returns null for a POM with no dependencies. If every dependency is filtered out later, an
      // SBOM with no components is returned instead.
      if (!dependencies.isEmpty()) {
        // LinkedHashSet keeps the components in the order they were first added.
        Set<Component> components = new LinkedHashSet<>();
        for (Dependency dependency : dependencies) {
          // filter out sensitive content and unsupported scopes
          if (isNotSensitiveContent(dependency) && !UNSUPPORTED_SCOPES.contains(dependency.getScope()) && isValidDependency(dependency)) {
            // Only properties declared in this POM are available for resolution.
            resolveDependency(dependency, model.getProperties(), components);
          }
        }
        return SbomUtils.createSbomJsonString(new ArrayList<>(components));
      }
      return null;
    }
    catch (Exception e) {
      // Any read, parse or SBOM-building failure reaches the caller as a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  /**
   * A null licensed feature set counts as false.
   */
  boolean shouldScanPomFilesInMetaInfDirectory() {
    ScanSession scanSession = fileVisitor.getScanSession();
    if(scanSession.getLicensedFeatures() != null) {
      return scanSession.getLicensedFeatures().contains("scan-pom-files-in-meta-inf-directory");
    }
    return false;
  }

  boolean isEmbeddedJarPomFile(String absolutePath) {
    // Case-insensitive and accepts either slash. /x/lib.jar/META-INF/maven/g/a/pom.xml matches,
    // while /proj/pom.xml does not.
    return absolutePath.matches("(?i).*[\\\\/]META-INF([\\\\/].*)?[\\\\/]pom.xml");
  }

  private boolean isValidDependency(Dependency dep) {
    return isNotBlank(dep.getArtifactId())
      && isNotBlank(dep.getGroupId())
      && isNotBlank(dep.getVersion()) && isNotRange(dep.getVersion());
  }

  private boolean isNotRange(String version) {
    // Any bracket or parenthesis marks a range. 1.0 passes, and [1.0,) does not.
    return !StringUtils.containsAny(version, "[]()");
  }

  private void resolveDependency(Dependency dependency, Properties properties, Set<Component> components) {
    String artifactId = resolvePropertyValue(dependency.getArtifactId(), properties);
    String groupId = resolvePropertyValue(dependency.getGroupId(), properties);
    String version = resolvePropertyValue(dependency.getVersion(), properties);
    String extension = resolvePropertyValue(dependency.getType(), properties);

    // If any of the four values resolves to null, because it names an undefined property, the
    // dependency is dropped.
    if (ObjectUtils.allNotNull(artifactId, groupId, version, extension)) {
      Component component = SbomUtils.createLibraryComponent(artifactId, version);
      component.setGroup(groupId);
      component.setScope(Component.Scope.REQUIRED);

      // handle dependencies that include resolved properties in a classifier
      if (dependency.getClassifier() != null) {
        String classifier = resolvePropertyValue(dependency.getClassifier(), properties);

        if(isNotBlank(classifier)) {
          addComponent(artifactId, groupId, version, extension, classifier, component, components);
        }
      }
      else {
        addComponent(artifactId, groupId, version, extension, null, component, components);
      }
    }
  }

  private String resolvePropertyValue(String value, Properties properties) {
    return resolvePropertyValue(value, properties, new HashSet<>());
  }

  /**
   * With a="1.${b}" and b="2", resolving "${a}" adds a to the set, resolves "1.${b}" recursively
   * to "1.2", removes a and replaces the match, giving "1.2". With the cycle a="${b}" and
   * b="${a}", the repeated a returns "${a}" unchanged instead of recursing forever.
   */
  private String resolvePropertyValue(String value, Properties properties, Set<String> resolvingProperties) {
    if (value == null) {
      return value;
    }
    // Matches come from the trimmed original string, so text brought in by a replacement is never
    // rescanned at this level. Nested placeholders were already resolved by the recursive call.
    Matcher m = PROPERTY_PATTERN.matcher(value.trim());
    while (m.find()) {
      String match = m.group(0);
      String propertyName = m.group(1);

      if(resolvingProperties.contains(propertyName)) {
        // If we have already attempted to resolve this property return the
        // original value. This will avoid an infinite recursive loop in the
        // case of cyclic dependencies in the properties.
        return value;
      }

      String propertyValue = properties.getProperty(propertyName);
      if (propertyValue == null) {
        // At the top level, an undefined property makes the whole value null, which drops the
        // dependency in resolveDependency.
        return null;
      }

      // property values that include other properties are resolved recursively
      resolvingProperties.add(propertyName);
      propertyValue = resolvePropertyValue(propertyValue, properties, resolvingProperties);

      // If the nested property cannot be resolved, return the value unresolved.
      if (propertyValue == null) {
        // When a nested lookup fails, the caller gets this value as replaced so far, with its
        // remaining placeholders left as literal text.
        return value;
      }
      resolvingProperties.remove(propertyName);

      value = value.replace(match, propertyValue);

    }
    return value;
  }

  private boolean isNotSensitiveContent(Dependency dependency) {
    // Both groupId and artifactId must pass the visitor's resource name filter.
    return fileVisitor.includeResourceName(dependency.getGroupId()) &&
      fileVisitor.includeResourceName(dependency.getArtifactId());
  }

  private boolean isNotBlank(String value) {
    // Only null or empty counts as blank here. Whitespace-only strings pass.
    return value != null && !value.isEmpty();
  }

  private void addComponent(String artifactId, String groupId, String version, String extension, String classifier,
                       Component component, Set<Component> components) {
    try {
      // Coordinates that cannot form a package URL are logged at debug, and the component is not
      // added.
      component.setPurl(
        SbomUtils.createMavenPackageUrl(artifactId, groupId, version, extension, classifier)
      );
      components.add(component);
    }
    catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the pom file", e);
    }
  }
}
