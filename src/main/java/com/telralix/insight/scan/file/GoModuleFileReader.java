package com.telralix.insight.scan.file;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.InputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Reads the modules of a go.sum ({@code module version hash}; lines of {@code version/go.mod} name modules
 * only consulted for their go.mod, left out) or of {@code go list -m all}'s output ({@code module version},
 * the main module without a version).
 */
public class GoModuleFileReader implements ManifestProcessResult.PackageReader {
  @Override
  public Multimap<String, String> read(final InputStream in) throws Exception {
    Multimap<String, String> packages = LinkedHashMultimap.create();
    // trim() also removes the '\r' of CRLF line ends; a blank line splits into one empty field and
    // is skipped by the length check.
    for (String line : new String(in.readAllBytes(), UTF_8).split("\n")) {
      String[] fields = line.trim().split("\\s+");
      // The main module's line has a single field and is skipped. A go.sum's "/go.mod" line is
      // skipped too, so each module comes from its full-hash line; a repeated name-version pair is
      // stored once.
      if (fields.length > 1 && !fields[1].endsWith("/go.mod")) {
        packages.put(fields[0], fields[1]);
      }
    }
    return packages;
  }
}
