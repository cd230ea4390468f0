/*
 * Reads a poetry.lock through PoetryFile and turns its packages into CycloneDX components with
 * package URLs, nesting each package's dependencies as child components. createComponents recurses
 * over the dependency tree, skips names the visitor excludes and packages whose coordinates make
 * no valid package URL, and sorts each level by purl. createBasicComponent builds one component
 * and its URL, adding qualifiers only when the package has them.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.telralix.insight.scan.manifest.PoetryPackage;
import com.telralix.insight.scan.model.ItemContentType;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * Turns the packages PoetryFile reads from a poetry.lock file into a CycloneDX JSON string; each
 * package's dependencies become its nested components.
 */
public class PoetryLockProcessor {
  private final Logger log;

  private final FileVisitor fileVisitor;

  public PoetryLockProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing poetry.lock file: {}", file.getAbsolutePath());
    try {
      return SbomUtils.createSbomJsonString(createComponents(PoetryFile.fromFileContents(file).getPoetryPackages()));
    }
    catch (Exception e) {
      // Any failure to read the file or build the JSON reaches the caller as an unchecked
      // exception, with no partial result.
      throw new RuntimeException(e);
    }
  }

  /**
   * Sorted by purl, since the packages come in no particular order.
   */
  private List<Component> createComponents(final Collection<PoetryPackage> poetryPackages) {
    List<Component> components = new ArrayList<>();
    for (PoetryPackage poetryPackage : poetryPackages) {
      // Skipping here drops the excluded package together with its whole dependency subtree.
      if (!fileVisitor.includeResourceName(poetryPackage.getName())) {
        continue;
      }
      Component component = createBasicComponent(poetryPackage);
      if (component != null) {
        // Recursion depth follows the dependency nesting. An empty list is not set, so leaf
        // components keep their components unset.
        List<Component> dependencies = createComponents(poetryPackage.getPoetryPackages());
        if (!dependencies.isEmpty()) {
          component.setComponents(dependencies);
        }
        components.add(component);
      }
    }
    components.sort(Comparator.comparing(Component::getPurl));
    return components;
  }

  private Component createBasicComponent(final PoetryPackage poetryPackage) {
    Component component = SbomUtils.createLibraryComponent(poetryPackage.getName(), poetryPackage.getVersion());
    try {
      PackageURLBuilder builder = PackageURLBuilder.aPackageURL()
          .withType(ItemContentType.POETRY_LOCK.format)
          .withName(component.getName())
          .withVersion(component.getVersion());
      if (poetryPackage.getQualifier() != null) {
        // With neither a qualifier nor an extension, the URL holds only type, name and version.
        builder.withQualifier("qualifier", poetryPackage.getQualifier());
      }
      if (poetryPackage.getExtension() != null) {
        builder.withQualifier("extension", poetryPackage.getExtension());
      }
      // canonicalize gives the URL's canonical string form, which is the key the sort compares.
      component.setPurl(builder.build().canonicalize());
      return component;
    }
    catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the poetry.lock file", e);
      // Null makes createComponents skip this package and its dependencies.
      return null;
    }
  }
}
