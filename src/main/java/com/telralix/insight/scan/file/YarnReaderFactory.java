package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Gives the reader of a yarn.lock for the form it is in: YAML with a "__metadata" entry (yarn 2 and
 * later), or yarn 1's own format.
 */
public final class YarnReaderFactory {
  private YarnReaderFactory() {
  }

  public static NpmManifestFileReader getInstance(final TFile file) {
    try (BufferedReader lines = new BufferedReader(new InputStreamReader(new TFileInputStream(file), UTF_8))) {
      // Only a line that is exactly "__metadata:" counts; without it the whole file is read.
      return lines.lines().anyMatch("__metadata:"::equals) ? new YamlReader() : new V1Reader();
    }
    catch (IOException e) {
      // A file that cannot be read gets the v1 reader.
      return new V1Reader();
    }
  }

  /**
   * The name of the first descriptor in an entry's key, such as {@code @babel/core} in
   * {@code "@babel/core@^7.0.0", "@babel/core@^7.1.0"}; null when it has none.
   */
  private static String name(final String key) {
    // Only the first of the comma-separated descriptors counts, with its quotes removed.
    String descriptor = key.split(",")[0].replace("\"", "").trim();
    // Searching from index 1 skips a scope's leading '@': "@babel/core@^7.0.0" has its '@' at 11,
    // giving "@babel/core"; with no later '@' the result is null.
    int at = descriptor.indexOf('@', 1);
    return at > 0 ? descriptor.substring(0, at) : null;
  }

  /**
   * Yarn 1: unindented entry keys ending in ':', each with an indented {@code version "x"} line.
   */
  static class V1Reader implements NpmManifestFileReader {
    @Override
    public Multimap<String, String> read(final InputStream in) throws IOException {
      Multimap<String, String> packages = LinkedHashMultimap.create();
      String name = null;
      for (String line : new String(in.readAllBytes(), UTF_8).split("\r?\n")) {
        // Comment lines, though unindented, are not keys.
        if (line.endsWith(":") && !line.startsWith(" ") && !line.startsWith("#")) {
          name = name(line.substring(0, line.length() - 1));
        }
        else if (name != null && line.startsWith("  version ")) {
          // Ten characters are the "  version " prefix: '  version "1.2.3"' gives 1.2.3.
          packages.put(name, line.substring(10).replace("\"", "").trim());
        }
      }
      return packages;
    }
  }

  /**
   * Yarn 2 and later: a YAML map of entries with a "version"; the project's own workspaces are left out.
   */
  static class YamlReader implements NpmManifestFileReader {
    @Override
    public Multimap<String, String> read(final InputStream in) throws IOException {
      Multimap<String, String> packages = LinkedHashMultimap.create();
      new ObjectMapper(new YAMLFactory()).readTree(in).fields().forEachRemaining(entry -> {
        if (!entry.getKey().contains("@workspace:")) {
          // An entry without a version gets an empty string.
          packages.put(name(entry.getKey()), entry.getValue().path("version").asText());
        }
      });
      return packages;
    }
  }
}
