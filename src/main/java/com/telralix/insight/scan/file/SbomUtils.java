/*
 * Builds the CycloneDX output of the manifest processors from plain values. createLibraryComponent
 * makes one library component from a name and version, createSbomJsonString wraps a list of
 * components in a new Bom and renders it as JSON, and createMavenPackageUrl gives the canonical
 * Maven package URL for a set of coordinates. The methods share no state and may be called in any
 * order.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;

import java.util.List;
import java.util.TreeMap;

import org.cyclonedx.Version;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.generators.BomGeneratorFactory;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;

/**
 * Builds the CycloneDX JSON that the manifest processors give as a scan item's content.
 */
public final class SbomUtils {
  private SbomUtils() {
  }

  public static String createSbomJsonString(final List<Component> components) throws GeneratorException {
    Bom bom = new Bom();
    bom.setComponents(components);
    // The spec version is fixed at 1.5 for every SBOM made here, whatever the components hold.
    return BomGeneratorFactory.createJson(Version.VERSION_15, bom).toJsonString();
  }

  public static Component createLibraryComponent(final String name, final String version) {
    Component component = new Component();
    component.setType(Component.Type.LIBRARY);
    component.setName(name);
    component.setVersion(version);
    return component;
  }

  public static String createMavenPackageUrl(
      final String artifactId, final String groupId, final String version, final String extension,
      final String classifier) throws MalformedPackageURLException {
    // A TreeMap sorts the qualifiers by key, so classifier is added before type; a null classifier
    // leaves only the type qualifier.
    TreeMap<String, String> qualifiers = new TreeMap<>();
    qualifiers.put("type", extension);
    if (classifier != null) {
      qualifiers.put("classifier", classifier);
    }
    PackageURLBuilder builder = PackageURLBuilder.aPackageURL().withType("maven").withNamespace(groupId)
        .withName(artifactId).withVersion(version);
    qualifiers.forEach(builder::withQualifier);
    // canonicalize gives the package URL in its normalized string form rather than the builder's
    // raw parts.
    return builder.build().canonicalize();
  }
}
