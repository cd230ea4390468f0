package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.InputStream;

/**
 * Reads an npm lock file for {@link NpmPackageLockProcessor}. By default a package-lock.json or
 * npm-shrinkwrap.json: its "packages" (lockfile versions 2 and 3; linked and workspace folders left out)
 * or else its nested "dependencies" (version 1). The readers of other lock files override this.
 */
public interface NpmManifestFileReader extends ManifestProcessResult.PackageReader {
  /**
   * Includes the trailing slash, so skipping its length leaves only the package name.
   */
  String NODE_MODULES = "node_modules/";

  @Override
  default Multimap<String, String> read(final InputStream in) throws Exception {
    JsonNode root = new ObjectMapper().readTree(in);
    Multimap<String, String> packages = LinkedHashMultimap.create();
    if (root.has("packages")) {
      root.get("packages").fields().forEachRemaining(entry -> {
        // The last occurrence gives the innermost name: "node_modules/a/node_modules/@scope/b"
        // yields "@scope/b". The root "" key and workspace folders such as "packages/x" contain
        // none and are skipped.
        int i = entry.getKey().lastIndexOf(NODE_MODULES);
        // A missing "link" reads as false.
        if (i >= 0 && !entry.getValue().path("link").asBoolean()) {
          packages.put(entry.getKey().substring(i + NODE_MODULES.length()), entry.getValue().path("version").asText());
        }
      });
    }
    else {
      // Without "packages", the lock file is read as version 1.
      addDependencies(root, packages);
    }
    return packages;
  }

  private static void addDependencies(final JsonNode node, final Multimap<String, String> packages) {
    node.path("dependencies").fields().forEachRemaining(entry -> {
      packages.put(entry.getKey(), entry.getValue().path("version").asText());
      // Nested dependencies are read at every depth. A pair seen twice is kept once; the same name
      // at different versions is kept once per version.
      addDependencies(entry.getValue(), packages);
    });
  }
}
