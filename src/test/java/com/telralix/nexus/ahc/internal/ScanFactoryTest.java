/*
 * Checks what ScanFactory.scan writes when given a file or folder, a display name, a label, a
 * secret and proprietary package prefixes: a gzipped XML scan file. The read helper unzips and
 * parses that file and then deletes it. The items, contents and properties helpers flatten the
 * parsed document into maps keyed by item path or property name, so whole results are compared at
 * once. Archives are built in memory by zip, and a nested archive is just zip bytes stored as an
 * entry of another zip.
 */
package com.telralix.nexus.ahc.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.telralix.insight.scan.file.FileVisitor;
import com.telralix.insight.scan.file.SbomProcessingException;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.Md5Crypt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScanFactoryTest
{
  /**
   * Arbitrary bytes stored as a .class entry; the tests compare only their SHA-1.
   */
  private static final byte[] CLASS_FILE = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 61};

  private static final byte[] TEXT_FILE = "hello".getBytes(StandardCharsets.UTF_8);

  /**
   * A fresh temporary directory for each test, so the folder scan in the manifest test sees only
   * that test's files.
   */
  @TempDir
  Path dir;

  private final ScanFactory scanFactory = new ScanFactory();

  @Test
  void scanOfZipListsNestedFilesConfigurationAndTimes() throws Exception {
    byte[] jar = zip("x/Y.class", CLASS_FILE, "x.txt", TEXT_FILE);
    byte[] app = zip("lib/a.jar", jar);
    File appFile = Files.write(dir.resolve("app.zip"), app).toFile();

    // Item paths start from the display name passed here, and !/ joins each archive to an entry
    // inside it. The app, its jar and the jar's two entries therefore give four items, matching
    // itemCount below.
    Document scan = read(scanFactory.scan(appFile, "app.zip", "my label", "secret", Arrays.asList("com.acme", "org.acme")));

    Map<String, String> items = items(scan);
    assertEquals(Map.of(
        "app.zip", DigestUtils.sha1Hex(app),
        "app.zip!/lib/a.jar", DigestUtils.sha1Hex(jar),
        "app.zip!/lib/a.jar!/x/Y.class", DigestUtils.sha1Hex(CLASS_FILE),
        "app.zip!/lib/a.jar!/x.txt", DigestUtils.sha1Hex(TEXT_FILE)), items);
    Map<String, String> config = properties(scan, "configuration");
    assertEquals("my label", config.get("scanLabel"));
    // The stored value carries its own salt, so re-hashing the secret with that value as salt must
    // reproduce it. This shows the secret was stored as an apr1 hash rather than as given.
    assertEquals(config.get("security"), Md5Crypt.apr1Crypt("secret", config.get("security")));
    // The package prefixes are joined with commas in the order given.
    assertEquals("com.acme,org.acme", config.get("proprietaryPackages"));
    assertTrue(properties(scan, "client").containsKey("javaVersion"));
    Element summary = (Element) scan.getElementsByTagName("summary").item(0);
    long start = Long.parseLong(summary.getAttribute("startTime"));
    assertTrue(start > 0 && start <= Long.parseLong(summary.getAttribute("endTime")));
    assertEquals("4", summary.getAttribute("itemCount"));
  }

  @Test
  void folderScansLikeAnArchive() throws Exception {
    byte[] jar = zip("x.txt", TEXT_FILE);
    Path folder = Files.createDirectories(dir.resolve("app/lib"));
    Files.write(folder.resolve("a.jar"), jar);
    Files.write(dir.resolve("app/readme.txt"), TEXT_FILE);

    // A folder scan adds no item for the folder itself and uses paths relative to it, yet the jar
    // inside is still opened as an archive.
    Document scan = read(scanFactory.scan(dir.resolve("app").toFile(), "app", "label", "secret", List.of()));

    assertEquals(Map.of(
        "lib/a.jar", DigestUtils.sha1Hex(jar),
        "lib/a.jar!/x.txt", DigestUtils.sha1Hex(TEXT_FILE),
        "readme.txt", DigestUtils.sha1Hex(TEXT_FILE)), items(scan));
  }

  @Test
  void manifestsAndSbomGiveTheirContent() throws Exception {
    byte[] lock = "{\"lockfileVersion\":3,\"packages\":{\"node_modules/lodash\":{\"version\":\"4.17.21\"}}}"
        .getBytes(StandardCharsets.UTF_8);
    String bom = "{\"bomFormat\":\"CycloneDX\",\"specVersion\":\"1.5\",\"version\":1,\"components\":[]}";
    // Only lib/app.zip is written, so the folder scan sees eight items: the zip and its seven
    // entries.
    Files.write(Files.createDirectories(dir.resolve("lib")).resolve("app.zip"), zip(
        "pom.xml", ("<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>a</artifactId>"
            + "<version>1</version><dependencies><dependency><groupId>org.slf4j</groupId><artifactId>slf4j-api</artifactId>"
            + "<version>1.7.36</version></dependency></dependencies></project>").getBytes(StandardCharsets.UTF_8),
        "package-lock.json", lock,
        "node_modules/lodash/package.json", "{}".getBytes(StandardCharsets.UTF_8),
        "lib/node_modules/dep/package-lock.json", lock,
        "sw/npm-shrinkwrap.json", lock,
        "sw/package-lock.json", lock,
        "bom.json", bom.getBytes(StandardCharsets.UTF_8)));

    Document scan = read(scanFactory.scan(dir.toFile(), "app", "label", "secret", List.of()));

    Map<String, String> contents = contents(scan);
    // each file once, under its full item path
    assertEquals(List.of(8, 8), List.of(scan.getElementsByTagName("item").getLength(), contents.size()));
    // The package.json under node_modules is listed as an item, but its content is not checked.
    assertTrue(contents.containsKey("lib/app.zip!/node_modules/lodash/package.json"));
    // Each contents value is the content type, a space, then the item's text, so a pom yields
    // MAVEN_POM followed by text holding its dependency's package URL.
    assertTrue(contents.get("lib/app.zip!/pom.xml").matches("(?s)MAVEN_POM .*pkg:maven/org.slf4j/slf4j-api@1.7.36.*"));
    assertTrue(contents.get("lib/app.zip!/package-lock.json").matches("(?s)NPM_PACKAGE_LOCK .*pkg:npm/lodash@4.17.21.*"));
    // A single space means an empty content type and no text: a package-lock.json under
    // node_modules gets no content.
    assertEquals(" ", contents.get("lib/app.zip!/lib/node_modules/dep/package-lock.json"));
    assertTrue(contents.get("lib/app.zip!/sw/npm-shrinkwrap.json").matches("(?s)NPM_SHRINKWRAP .*pkg:npm/lodash@4.17.21.*"));
    // Beside npm-shrinkwrap.json, the package-lock.json in the same folder gets no content, while
    // the shrinkwrap is read.
    assertEquals(" ", contents.get("lib/app.zip!/sw/package-lock.json"));
    assertEquals("SBOM " + bom, contents.get("lib/app.zip!/bom.json"));
    assertEquals("true", ((Element) scan.getElementsByTagName("summary").item(0)).getAttribute("hasThirdPartyScanContent"));
  }

  @Test
  void invalidSbomIsIgnoredWithAWarningAndUnreadableOneFailsTheScan() throws Exception {
    // Captures FileVisitor's log events so that the warning for the ignored SBOM can be checked.
    ListAppender<ILoggingEvent> logged = new ListAppender<>();
    logged.start();
    Logger log = (Logger) LoggerFactory.getLogger(FileVisitor.class);
    log.addAppender(logged);
    String invalid = "<bom xmlns=\"http://cyclonedx.org/schema/bom/1.5\" version=\"1\"><components>"
        + "<component type=\"library\"><nom>a</nom></component></components></bom>";
    // The scan keeps this invalid CycloneDX XML as an item, only with no content type and no text.
    File appFile = Files.write(dir.resolve("app.zip"), zip("app-bom.xml", invalid.getBytes(StandardCharsets.UTF_8))).toFile();
    try {
      Document scan = read(scanFactory.scan(appFile, "app.zip", "label", "secret", List.of()));
      assertEquals(" ", contents(scan).get("app.zip!/app-bom.xml"));
    }
    finally {
      // Detached in finally so the appender comes off the shared logger even when the scan or an
      // assertion fails.
      log.detachAppender(logged);
    }
    assertTrue(logged.list.stream().anyMatch(event -> event.getLevel() == Level.WARN
        && event.getFormattedMessage().endsWith("file ignored for evaluation")), logged.list.toString());

    // A lone brace cannot be read as SBOM JSON. Unlike the invalid SBOM above, this fails the
    // whole scan, with SbomProcessingException as the cause.
    File unreadable = Files.write(dir.resolve("other.zip"), zip("app.spdx.json", "{".getBytes(StandardCharsets.UTF_8))).toFile();
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> scanFactory.scan(unreadable, "other.zip", "label", "secret", List.of()));
    assertInstanceOf(SbomProcessingException.class, e.getCause());
  }

  /**
   * Builds a zip from alternating entry names and byte arrays; an odd count ends in
   * ArrayIndexOutOfBoundsException.
   */
  private static byte[] zip(final Object... namesAndContents) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < namesAndContents.length; i += 2) {
        zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
        zip.write((byte[]) namesAndContents[i + 1]);
      }
    }
    return bytes.toByteArray();
  }

  private static Document read(final File scanFile) throws Exception {
    try (InputStream in = new GZIPInputStream(new FileInputStream(scanFile))) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
    finally {
      // Deletes the scan file whether or not parsing succeeds.
      Files.delete(scanFile.toPath());
    }
  }

  /**
   * Each item's path to its content type and content, joined by a space.
   */
  private static Map<String, String> contents(final Document scan) {
    Map<String, String> contents = new HashMap<>();
    NodeList nodes = scan.getElementsByTagName("item");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element item = (Element) nodes.item(i);
      // A repeated path overwrites the earlier entry, which is why the manifest test compares this
      // map's size with the item count.
      contents.put(item.getAttribute("path"), item.getAttribute("contentType") + " " + item.getTextContent());
    }
    return contents;
  }

  private static Map<String, String> items(final Document scan) {
    Map<String, String> items = new HashMap<>();
    NodeList nodes = scan.getElementsByTagName("item");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element item = (Element) nodes.item(i);
      items.put(item.getAttribute("path"), item.getAttribute("sha1"));
    }
    return items;
  }

  private static Map<String, String> properties(final Document scan, final String section) {
    Map<String, String> properties = new HashMap<>();
    // Reads property elements only under the first element named by section; a missing section
    // makes this throw NullPointerException.
    NodeList nodes = ((Element) scan.getElementsByTagName(section).item(0)).getElementsByTagName("property");
    for (int i = 0; i < nodes.getLength(); i++) {
      properties.put(((Element) nodes.item(i)).getAttribute("name"), nodes.item(i).getTextContent());
    }
    return properties;
  }
}
