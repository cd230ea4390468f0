/*
 * Runs the npm-family processors on package-lock, shrinkwrap, pnpm and both yarn lock forms, and
 * on package.json and bower.json. It also checks the module scan request that a lock with a
 * node_modules folder beside it produces. Most cases go through ManifestFiles, so the purls come
 * back sorted.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriter;

import de.schlichtherle.truezip.file.TFile;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.insight.scan.file.ManifestFiles.purls;
import static com.telralix.insight.scan.file.ManifestFiles.visitor;
import static com.telralix.insight.scan.file.ManifestFiles.zipped;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NpmLockProcessorsTest {
  private static final String PACKAGE_LOCK = "{\"lockfileVersion\":3,\"packages\":{\"\":{\"name\":\"app\",\"version\":\"1.0.0\"},"
      + "\"node_modules/lodash\":{\"version\":\"4.17.21\"},\"node_modules/@babel/core\":{\"version\":\"7.24.0\"},"
      + "\"node_modules/@babel/core/node_modules/semver\":{\"version\":\"6.3.1\"},"
      + "\"node_modules/shared\":{\"resolved\":\"packages/shared\",\"link\":true},\"packages/shared\":{\"version\":\"0.1.0\"}}}";

  private static final List<String> BABEL_LODASH = List.of("pkg:npm/%40babel/core@7.24.0", "pkg:npm/lodash@4.17.21");

  @TempDir
  Path dir;

  /**
   * Builds a fresh visitor for each call and returns only the processor's content; the anonymous
   * reader subclasses passed to it override nothing.
   */
  private String npm(final NpmManifestFileReader reader, final String... entries) throws Exception {
    FileVisitor visitor = visitor();
    return new NpmPackageLockProcessor(visitor, reader).process(zipped(dir, visitor, entries)).content;
  }

  @Test
  void packageLockAndShrinkwrapGiveTheirPackagesOfEitherForm() throws Exception {
    assertEquals(List.of("pkg:npm/%40babel/core@7.24.0", "pkg:npm/lodash@4.17.21", "pkg:npm/semver@6.3.1"),
        purls(npm(new NpmManifestFileReader() {}, "package-lock.json", PACKAGE_LOCK)));
    // In the v1 form both versions of ms are kept, the one nested under debug and the top-level
    // one.
    assertEquals(List.of("pkg:npm/debug@2.6.9", "pkg:npm/ms@2.0.0", "pkg:npm/ms@2.1.3"),
        purls(npm(new NpmManifestFileReader() {}, "npm-shrinkwrap.json", "{\"lockfileVersion\":1,\"dependencies\":{"
            + "\"debug\":{\"version\":\"2.6.9\",\"dependencies\":{\"ms\":{\"version\":\"2.0.0\"}}},\"ms\":{\"version\":\"2.1.3\"}}}")));
  }

  @Test
  void pnpmLockKeysBeforeAndFromVersion6() throws Exception {
    // Version 5.4 keys use /name/version with an underscore peer suffix and version 6 keys use
    // /name@version with a parenthesised one; both must give the same two purls.
    assertEquals(BABEL_LODASH, purls(npm(new PnpmLockFileReader(), "pnpm-lock.yaml", "lockfileVersion: 5.4\npackages:\n"
        + "  /lodash/4.17.21:\n    dev: false\n  /@babel/core/7.24.0_supports-color@5.5.0:\n    dev: false\n")));
    assertEquals(BABEL_LODASH, purls(npm(new PnpmLockFileReader(), "pnpm-lock.yaml", "lockfileVersion: '6.0'\npackages:\n"
        + "  /lodash@4.17.21:\n    dev: false\n  /@babel/core@7.24.0(supports-color@5.5.0):\n    dev: false\n")));
  }

  @Test
  void yarnLockOfEitherFormGetsItsReader() throws Exception {
    FileVisitor visitor = visitor();
    // Both files are named yarn.lock, so YarnReaderFactory has to tell them apart by content; the
    // v1 entry with two specifiers gives one purl, and its dependencies block gives none.
    TFile v1 = zipped(dir, visitor, "yarn.lock", "# yarn lockfile v1\n\n\n\"@babel/core@^7.0.0\", \"@babel/core@^7.1.0\":\n"
        + "  version \"7.24.0\"\n  dependencies:\n    debug \"^4.1.0\"\n\nlodash@^4.17.21:\n  version \"4.17.21\"\n");
    // The workspace entry app@workspace:. is expected to be left out.
    TFile berry = zipped(dir, visitor, "yarn.lock", "__metadata:\n  version: 8\n\n"
        + "\"@babel/core@npm:^7.0.0, @babel/core@npm:^7.1.0\":\n  version: 7.24.0\n\n"
        + "\"app@workspace:.\":\n  version: 0.0.0-use.local\n\n\"lodash@npm:^4.17.21\":\n  version: 4.17.21\n");
    for (TFile lock : List.of(v1, berry)) {
      assertEquals(BABEL_LODASH, purls(new NpmPackageLockProcessor(visitor, YarnReaderFactory.getInstance(lock)).process(lock).content));
    }
  }

  @Test
  void nodeModulesBesideTheLockAreScannedIntoTheSameSession() throws Exception {
    // Built by hand instead of with ManifestFiles.visitor so that the writer's output can be read
    // back; openScan is called before any item is written.
    Properties properties = new Properties();
    properties.setProperty("archiveTypes", "zip");
    Scan scan = new Scan();
    scan.setConfiguration(new ScanConfiguration(properties));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ScanWriter writer = new ScanWriter(out);
    writer.openScan(scan);
    FileVisitor visitor = new FileVisitor(new ScanSession(scan, writer), null, new Anonymizer());
    TFile lock = zipped(dir, visitor, "web/package-lock.json", PACKAGE_LOCK, "web/node_modules/lodash/package.json", "{}");
    visitor.itemPath = "lib/app.zip!/web/package-lock.json";

    // The scanner runs the request returned by the lock processor; the writer is closed before the
    // summary and the output are read.
    new FileScanner((file, config) -> null, new Anonymizer())
        .scan(new NpmPackageLockProcessor(visitor, new NpmManifestFileReader() {}).process(lock).moduleScanRequest);
    writer.close();
    assertEquals(1, scan.getSummary().getItemCount());
    // The scanned path is the visitor's itemPath with the archive prefix plus the node_modules
    // path beside the lock.
    assertTrue(out.toString(UTF_8).contains("path=\"lib/app.zip!/web/node_modules/lodash/package.json\""));
    // A lock at the zip root with no node_modules beside it gives no module scan request.
    assertNull(new NpmPackageLockProcessor(visitor, new NpmManifestFileReader() {})
        .process(zipped(dir, visitor, "package-lock.json", PACKAGE_LOCK)).moduleScanRequest);
  }

  @Test
  void packageJsonAndBowerJsonGiveThemselvesAndExactDependencies() throws Exception {
    FileVisitor visitor = visitor();
    // The package's own name and version are reported along with its exact dependency versions;
    // the caret range on react gives nothing, while the exact prerelease version is kept.
    assertEquals(List.of("pkg:npm/app@1.2.0", "pkg:npm/left-pad@1.3.0-beta.1", "pkg:npm/lodash@4.17.21"),
        purls(new JavascriptPackageJsonProcessor().process(zipped(dir, visitor, "package.json", "{\"name\":\"app\","
            + "\"version\":\"1.2.0\",\"dependencies\":{\"lodash\":\"4.17.21\",\"react\":\"^18.2.0\",\"left-pad\":\"1.3.0-beta.1\"}}"))));
    // The tilde range is dropped, and the bower.json itself, which has no version, adds no purl.
    assertEquals(List.of("pkg:bower/jquery@3.1.0"), purls(new BowerProcessor(visitor).process(zipped(dir, visitor, "bower.json",
        "{\"name\":\"site\",\"dependencies\":{\"jquery\":\"3.1.0\",\"bootstrap\":\"~3.3.7\"}}"))));
  }
}
