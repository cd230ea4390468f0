/*
 * Splits each key of a pnpm-lock.yaml's "packages" map into a name and a version, choosing the
 * separator by lockfile version.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the "packages" of a pnpm-lock.yaml, whose keys are {@code /name/version_peers} before lockfile
 * version 6, {@code /name@version(peers)} in version 6 and {@code name@version} from version 9.
 */
public class PnpmLockFileReader implements NpmManifestFileReader {
  @Override
  public Multimap<String, String> read(final InputStream in) throws Exception {
    JsonNode root = new ObjectMapper(new YAMLFactory()).readTree(in);
    // A missing lockfileVersion reads as 0.0 and takes the slash form. A text value such as '6.0'
    // parses as 6 and takes the '@' form.
    boolean slashSeparated = root.path("lockfileVersion").asDouble() < 6;
    Multimap<String, String> packages = LinkedHashMultimap.create();
    root.path("packages").fieldNames().forEachRemaining(key -> {
      String id = StringUtils.removeStart(key, "/").replaceAll("\\(.*", "");
      int at = slashSeparated ? id.lastIndexOf('/') : id.lastIndexOf('@');
      if (at > 0) {
        String version = id.substring(at + 1);
        packages.put(id.substring(0, at), slashSeparated ? version.replaceAll("_.*", "") : version);
      }
    });
    return packages;
  }
}
