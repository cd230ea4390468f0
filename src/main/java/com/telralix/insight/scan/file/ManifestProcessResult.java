package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.google.common.collect.Multimap;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

/**
 * What processing a manifest gives: its content, and the files beside it to scan into the same session
 * (null for none). Also holds what the manifest processors share: reading a manifest's packages into
 * CycloneDX JSON, and the request for a modules folder beside a manifest.
 */
public class ManifestProcessResult {
  /**
   * Reads the packages of a manifest, each name to its versions.
   */
  interface PackageReader {
    Multimap<String, String> read(InputStream in) throws Exception;
  }

  /**
   * Null when the manifest could not be read.
   */
  public final String content;

  /**
   * Null when there is no modules folder beside the manifest.
   */
  public final ModuleScanRequest moduleScanRequest;

  ManifestProcessResult(@Nullable final String content, @Nullable final ModuleScanRequest moduleScanRequest) {
    this.content = content;
    this.moduleScanRequest = moduleScanRequest;
  }

  static String sbom(final FileVisitor visitor, final TFile file, final String purlType, final PackageReader reader) {
    // Uses the visitor's logger and its includeResourceName as the filter.
    return sbom(visitor.log, file, purlType, reader, visitor::includeResourceName);
  }

  /**
   * CycloneDX JSON of the packages the reader finds in the file, as components with package URLs of the
   * given type (a name's part before its last '/' is the namespace); packages without a name or version,
   * and names {@code include} refuses, are left out. Null when the file cannot be read.
   */
  static String sbom(
      final Logger log, final TFile file, final String purlType, final PackageReader reader,
      final Predicate<String> include) {
    log.debug("Processing {} manifest: {}", purlType, file);
    List<Component> components = new ArrayList<>();
    try (InputStream in = new TFileInputStream(file)) {
      // entries() gives every name-version pair, so a name locked at several versions becomes
      // several components.
      for (Map.Entry<String, String> entry : reader.read(in).entries()) {
        String name = entry.getKey();
        String version = entry.getValue();
        // isAnyBlank treats null, empty and whitespace-only values as missing.
        if (StringUtils.isAnyBlank(name, version) || !include.test(name)) {
          continue;
        }
        // Example: "github.com/pkg/errors" gives namespace "github.com/pkg" and name "errors";
        // "@babel/core" gives "@babel" and "core". With no slash, slash + 1 is 0 and the whole
        // name is kept.
        int slash = name.lastIndexOf('/');
        Component component = SbomUtils.createLibraryComponent(name, version);
        try {
          component.setPurl(PackageURLBuilder.aPackageURL().withType(purlType)
              .withNamespace(slash < 0 ? null : name.substring(0, slash)).withName(name.substring(slash + 1))
              .withVersion(version).build().canonicalize());
          components.add(component);
        }
        catch (MalformedPackageURLException e) {
          // Only this entry is skipped; the others are kept.
          log.debug("Invalid coordinates {}@{} in {}", name, version, file, e);
        }
      }
      return SbomUtils.createSbomJsonString(components);
    }
    catch (Exception e) {
      log.warn("Could not read manifest {}: {}", file, e.toString());
      return null;
    }
  }

  /**
   * A request to scan the folder of the given name beside the manifest, its files under the folder's
   * item path (beside the manifest's); null when there is no such folder.
   */
  @Nullable
  static ModuleScanRequest modules(final FileVisitor visitor, final TFile manifest, final String folderName) {
    // The folder is looked for on the file system, in the manifest's own directory.
    TFile folder = new TFile(manifest.getParentFile(), folderName);
    if (!folder.isDirectory()) {
      return null;
    }
    ModuleScanRequest request = new ModuleScanRequest(visitor.getScanSession());
    // The item path up to and including its last '/': "app/package-lock.json" gives "app/", so the
    // folder's path is "app/node_modules". With no '/', lastIndexOf is -1, the prefix is "" and
    // the path is just the folder name.
    String besideManifest = visitor.itemPath.substring(0, visitor.itemPath.lastIndexOf('/') + 1);
    request.addFile(folder, folderName, besideManifest + folderName);
    return request;
  }
}
