/*
 * Tests the Dart pub and Swift Package.resolved processors by writing manifest text through
 * ManifestFiles.zipped into a temporary directory, running each processor on the result and
 * comparing the package URLs that ManifestFiles.purls reads back. Pub processing depends on the
 * system property pub-format-enabled, which one test sets and an after-each hook clears, so tests
 * see the same state in any order.
 */
package com.telralix.insight.scan.file;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.insight.scan.file.ManifestFiles.purls;
import static com.telralix.insight.scan.file.ManifestFiles.visitor;
import static com.telralix.insight.scan.file.ManifestFiles.zipped;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PubAndSwiftProcessorsTest {
  /**
   * Holds one direct main, one transitive and one direct dev package; the expected result keeps
   * http and meta, so dev entries are dropped while transitive ones stay.
   */
  private static final String LOCK = "packages:\n  http:\n    dependency: \"direct main\"\n    version: \"1.2.1\"\n"
      + "  meta:\n    dependency: transitive\n    version: \"1.11.0\"\n"
      + "  test:\n    dependency: \"direct dev\"\n    version: \"1.24.0\"\n";

  /**
   * Format template in which %s and %1$s both take the first argument, so one String.format call
   * names the URL key of all three pins: repositoryURL for version 1 and location for version 2.
   * The third pin has a branch and no version, and it is absent from every expected list.
   */
  private static final String PINS = "[{\"%s\": \"https://github.com/apple/swift-nio.git\", \"state\": {\"version\": \"2.62.0\"}},"
      + "{\"%1$s\": \"git@github.com:vapor/vapor.git\", \"state\": {\"version\": \"4.89.0\"}},"
      + "{\"%1$s\": \"https://github.com/x/y.git\", \"state\": {\"branch\": \"main\"}}]";

  @TempDir
  Path dir;

  private final FileVisitor visitor = visitor();

  PubAndSwiftProcessorsTest() throws Exception {
  }

  @AfterEach
  void clearProperty() {
    // Cleared after each test so that pubNeedsPubFormatEnabled runs without the property even when
    // it follows a test that set it.
    System.clearProperty("pub-format-enabled");
  }

  @Test
  void pubspecAndLockGiveTheirPackages() throws Exception {
    System.setProperty("pub-format-enabled", "true");
    // The caret version ^1.2.0 becomes 1.2.0 and the range '>=1.8.0 <2.0.0' its lower bound 1.8.0;
    // the flutter sdk entry, acme and the dev_dependencies entry are all missing from the expected
    // list.
    String pubspec = "name: app\ndependencies:\n  http: ^1.2.0\n  path: '>=1.8.0 <2.0.0'\n"
        + "  flutter:\n    sdk: flutter\n  acme: 1.0.0\ndev_dependencies:\n  test: ^1.24.0\n";
    assertEquals(List.of("pkg:pub/http@1.2.0", "pkg:pub/path@1.8.0"),
        purls(new PubSpecProcessor(visitor).process(zipped(dir, visitor, "pubspec.yaml", pubspec))));
    assertEquals(List.of("pkg:pub/http@1.2.1", "pkg:pub/meta@1.11.0"),
        purls(new PubSpecLockProcessor(visitor).process(zipped(dir, visitor, "pubspec.lock", LOCK))));
  }

  @Test
  void pubNeedsPubFormatEnabled() throws Exception {
    // Without the property the lock processor returns null rather than an empty result.
    assertNull(new PubSpecLockProcessor(visitor).process(zipped(dir, visitor, "pubspec.lock", LOCK)));
  }

  @Test
  void packageResolvedInBothVersions() throws Exception {
    // Both the https URL and the git@host:owner form become host/owner/repo with the .git suffix
    // removed and the slashes encoded as %2F.
    List<String> expected = List.of(
        "pkg:swift/github.com%2Fapple%2Fswift-nio@2.62.0", "pkg:swift/github.com%2Fvapor%2Fvapor@4.89.0");
    String v1 = "{\"version\": 1, \"object\": {\"pins\": " + String.format(PINS, "repositoryURL") + "}}";
    assertEquals(expected, purls(swift(v1)));
    assertEquals(expected, purls(swift("{\"version\": 2, \"pins\": " + String.format(PINS, "location") + "}")));
    // A file with no version key and an empty pins array gives null.
    assertNull(swift("{\"pins\": []}"));
  }

  private String swift(final String json) throws Exception {
    return new SwiftPackageResolvedProcessor(visitor).process(zipped(dir, visitor, "Package.resolved", json));
  }
}
