/*
 * Runs the installed-package list processors on plain files written to a temp directory and reads
 * back the top-level components of each SBOM in document order, so the expected lists follow input
 * order and are not sorted.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.schlichtherle.truezip.file.TFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The installed-package lists and the container scanner's report give the packages they name,
 * leaving out proprietary ones ("acme").
 */
class PackageListProcessorsTest {
  @TempDir
  Path dir;

  private FileVisitor visitor;

  @BeforeEach
  void setUp() throws Exception {
    visitor = ManifestFiles.visitor();
  }

  @Test
  void debianGivesInstalledPackagesOnly() throws Exception {
    // Only the installed libc6 entry is expected: the deinstalled vim is left out, and the
    // Description continuation lines do not start new entries.
    String content = new DebianProcessor(visitor).process(file("status",
        "Package: libc6\nStatus: install ok installed\nArchitecture: amd64\nVersion: 2.31-13\n"
            + "Description: GNU C Library\n shared libraries: a\n .\n\n"
            + "Package: vim\nStatus: deinstall ok config-files\nVersion: 2:8.2\n\n"
            + "Package: acme\nStatus: install ok installed\nVersion: 1.0\n"));
    assertEquals(List.of("pkg:deb/libc6@2.31-13?arch=amd64"), purls(content));
  }

  @Test
  void yumGivesRpmQaLines() throws Exception {
    String content = new YumPackageProcessor(visitor).process(file("yum-packages.txt",
        "python3-libs-3.6.8-18.el7.x86_64\ngpg-pubkey-f4a80eb5-53a7ff4b\nacme-1.0-1.noarch\n"));
    // The first line splits into the name python3-libs, the version 3.6.8-18.el7 and the arch
    // x86_64; the gpg-pubkey line gives nothing.
    assertEquals(List.of("pkg:rpm/python3-libs@3.6.8-18.el7?arch=x86_64"), purls(content));
  }

  @Test
  void alpineGivesInstalledDatabasePackages() throws Exception {
    // Entries are separated by a blank line; busybox has no A: field, so its purl carries no arch
    // qualifier.
    String content = new AlpineProcessor(visitor).process(file("installed",
        "C:Q1abc=\nP:musl\nV:1.2.3-r4\nA:x86_64\nF:lib\nR:libc.musl-x86_64.so.1\n\nP:busybox\nV:1.36.1-r2\n"));
    assertEquals(List.of("pkg:apk/alpine/musl@1.2.3-r4?arch=x86_64", "pkg:apk/alpine/busybox@1.36.1-r2"),
        purls(content));
  }

  @Test
  void clairGivesDistinctVulnerablePackages() throws Exception {
    // The two openssl rows differ only in their vulnerability and give one purl; the namespace
    // picks type and distro, so debian:9 gives pkg:deb/debian and alpine:v3.9 gives
    // pkg:apk/alpine.
    String content = new ClairScannerResultProcessor(visitor).process(file("clair-scanner-output.json",
        "{\"image\":\"app:1\",\"vulnerabilities\":["
            + "{\"featurename\":\"openssl\",\"featureversion\":\"1.1.0l-1\",\"namespace\":\"debian:9\",\"vulnerability\":\"CVE-1\"},"
            + "{\"featurename\":\"openssl\",\"featureversion\":\"1.1.0l-1\",\"namespace\":\"debian:9\",\"vulnerability\":\"CVE-2\"},"
            + "{\"featurename\":\"zlib\",\"featureversion\":\"1.2.11-r1\",\"namespace\":\"alpine:v3.9\"},"
            + "{\"featurename\":\"acme\",\"featureversion\":\"1\",\"namespace\":\"centos:7\"}]}"));
    assertEquals(List.of("pkg:deb/debian/openssl@1.1.0l-1", "pkg:apk/alpine/zlib@1.2.11-r1"), purls(content));
  }

  private TFile file(final String name, final String content) throws Exception {
    return new TFile(Files.writeString(dir.resolve(name), content).toFile());
  }

  /**
   * Unlike ManifestFiles.purls, reads only top-level components and keeps their order.
   */
  private static List<String> purls(final String sbom) throws Exception {
    List<String> purls = new ArrayList<>();
    for (JsonNode component : new ObjectMapper().readTree(sbom).path("components")) {
      purls.add(component.path("purl").asText());
    }
    return purls;
  }
}
