/*
 * Builds the fixtures shared by the manifest processor tests. A FileVisitor is configured from
 * properties with its scan output thrown away. Key/value entries are zipped, and the first one is
 * handed back as an entry inside the archive. The purls are read back from a processor's JSON. The
 * visitor has to exist before the zip is made, because its archive detector is what lets the
 * returned TFile see into the zip.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriter;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test support: a FileVisitor taking com.acme and acme as proprietary; manifests written into a zip.
 */
final class ManifestFiles {
  /**
   * Numbers the zips so that repeated calls in one temp directory never overwrite an earlier
   * archive.
   */
  private static final AtomicInteger ZIPS = new AtomicInteger();

  static FileVisitor visitor(final String... settings) throws IOException {
    Properties properties = new Properties();
    properties.setProperty("archiveTypes", "zip");
    properties.setProperty("proprietaryPackages", "com.acme,acme");
    // Settings come as key, value pairs and may override the defaults above; an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < settings.length; i += 2) {
      properties.setProperty(settings[i], settings[i + 1]);
    }
    Scan scan = new Scan();
    scan.setConfiguration(new ScanConfiguration(properties));
    return new FileVisitor(new ScanSession(scan, new ScanWriter(OutputStream.nullOutputStream())), null, new Anonymizer());
  }

  /**
   * Writes the entries (path, text, ...) into a new zip; gives the first as FileVisitor hands a member over.
   */
  static TFile zipped(final Path dir, final FileVisitor visitor, final String... entries) throws IOException {
    File zip = dir.resolve("app" + ZIPS.incrementAndGet() + ".zip").toFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry(entries[i]));
        out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    // At least one entry pair is required; the result points at the first path inside the zip, and
    // toNonArchiveFile stops that entry from being opened as an archive itself.
    return new TFile(new TFile(zip, visitor.getConfig().archiveDetector), entries[0]).toNonArchiveFile();
  }

  /**
   * Every purl of the CycloneDX JSON, nested ones too, sorted.
   */
  static List<String> purls(final String json) throws IOException {
    // findValuesAsText collects purl fields at any depth, and sorting lets the tests list expected
    // values alphabetically.
    return new ObjectMapper().readTree(json).findValuesAsText("purl").stream().sorted().collect(Collectors.toList());
  }
}
