/*
 * Runs the Go, Composer, RubyGems, Cargo, CRAN, Drupal, CocoaPods, Conan and NuGet processors on
 * small manifests zipped by ManifestFiles and checks the package URLs each one reports. A new
 * visitor is built before every test, so com.acme and acme are treated as proprietary.
 */
package com.telralix.insight.scan.file;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.insight.scan.file.ManifestFiles.purls;
import static com.telralix.insight.scan.file.ManifestFiles.visitor;
import static com.telralix.insight.scan.file.ManifestFiles.zipped;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ManifestProcessorsTest {
  @TempDir
  Path dir;

  private FileVisitor visitor;

  @BeforeEach
  void setUp() throws Exception {
    visitor = visitor();
  }

  /**
   * The expected varargs must be in alphabetical order, because purls sorts what it finds and
   * List.equals compares by position.
   */
  private void assertPurls(final String content, final String... purls) throws Exception {
    assertEquals(List.of(purls), purls(content));
  }

  @Test
  void goLockSumAndList() throws Exception {
    // A project with a version is reported by that version; the one that tracks a branch falls
    // back to its revision.
    assertPurls(new GoModuleProcessor(visitor, new GoLockFileReader()).process(zipped(dir, visitor, "Gopkg.lock",
        "[[projects]]\n  name = \"github.com/pkg/errors\"\n  revision = \"645ef00\"\n  version = \"v0.8.0\"\n\n"
            + "[[projects]]\n  branch = \"master\"\n  name = \"golang.org/x/net\"\n  revision = \"1c05540\"\n")),
        "pkg:golang/github.com/pkg/errors@v0.8.0", "pkg:golang/golang.org/x/net@1c05540");
    // Two go.sum lines for one module give a single purl, and a module seen only through a /go.mod
    // line gives none.
    assertPurls(new GoModuleProcessor(visitor, new GoModuleFileReader()).process(zipped(dir, visitor, "go.sum",
        "github.com/google/uuid v1.6.0 h1:a=\ngithub.com/google/uuid v1.6.0/go.mod h1:b=\ngolang.org/x/text v0.14.0/go.mod h1:c=\n")),
        "pkg:golang/github.com/google/uuid@v1.6.0");
    // The first line, a module path without a version, is skipped.
    assertPurls(new GoModuleProcessor(visitor, new GoModuleFileReader()).process(zipped(dir, visitor, "go.list",
        "example.com/app\ngolang.org/x/text v0.14.0\n")), "pkg:golang/golang.org/x/text@v0.14.0");
  }

  @Test
  void composerLockWithoutDevPackagesOrProprietaryNames() throws Exception {
    // The packages-dev entries are left out, and acme/lib is dropped as a proprietary name.
    assertPurls(new PhpComposerProcessor(visitor).process(zipped(dir, visitor, "composer.lock",
        "{\"packages\":[{\"name\":\"symfony/console\",\"version\":\"v5.4.3\"},{\"name\":\"acme/lib\",\"version\":\"1.0.0\"}],"
            + "\"packages-dev\":[{\"name\":\"phpunit/phpunit\",\"version\":\"9.6.0\"}]}")),
        "pkg:composer/symfony/console@v5.4.3");
  }

  @Test
  void gemfileLockSpecs() throws Exception {
    // Only spec lines count: the platform suffix is cut from the nokogiri version, and neither the
    // requirement indented beneath it nor the DEPENDENCIES section adds anything.
    assertPurls(new RubyGemsProcessor(visitor).process(zipped(dir, visitor, "Gemfile.lock",
        "GEM\n  remote: https://rubygems.org/\n  specs:\n    nokogiri (1.16.2-x86_64-linux)\n      racc (~> 1.4)\n"
            + "    racc (1.7.3)\n\nDEPENDENCIES\n  nokogiri (~> 1.16)\n")),
        "pkg:gem/nokogiri@1.16.2", "pkg:gem/racc@1.7.3");
  }

  @Test
  void cargoLockCratesFromASourceAndTheVendorFolder() throws Exception {
    String lock = "version = 3\n\n[[package]]\nname = \"app\"\nversion = \"0.1.0\"\n\n"
        + "[[package]]\nname = \"serde\"\nversion = \"1.0.197\"\nsource = \"registry+https://github.com/rust-lang/crates.io-index\"\n";
    // The zip also holds vendor/serde/Cargo.toml, and the moduleScanRequest check below relies on
    // it.
    ManifestProcessResult result = new CargoProcessor(visitor).process(zipped(dir, visitor, "Cargo.lock", lock,
        "vendor/serde/Cargo.toml", "[package]\n"));
    // The app package, which has no source line, is not reported.
    assertPurls(result.content, "pkg:cargo/serde@1.0.197");
    assertNotNull(result.moduleScanRequest);
    // The same lock without the vendor folder gives no module scan request.
    assertNull(new CargoProcessor(visitor).process(zipped(dir, visitor, "Cargo.lock", lock)).moduleScanRequest);
  }

  @Test
  void cranDescriptionDrupalModulesAndPodfileLock() throws Exception {
    assertPurls(new CranPackageProcessor(visitor).process(zipped(dir, visitor, "DESCRIPTION",
        "Package: dplyr\nType: Package\nVersion: 1.1.4\nImports:\n    cli (>= 3.4.0),\n    generics\n")),
        "pkg:cran/dplyr@1.1.4");
    // The comment line is skipped, and the name and version may be separated by a comma or a
    // space.
    assertPurls(new DrupalProcessor(visitor).process(zipped(dir, visitor, "drupal-modules.txt",
        "# enabled modules\ntoken,8.x-1.13\npathauto 8.x-1.12\n")),
        "pkg:drupal/pathauto@8.x-1.12", "pkg:drupal/token@8.x-1.13");
    // The two slash-named subspecs collapse into one purl for their shared root name; the
    // DEPENDENCIES section adds nothing.
    assertPurls(new CocoaPodsProcessor(visitor).process(zipped(dir, visitor, "Podfile.lock",
        "PODS:\n  - Alamofire (5.8.1)\n  - Firebase/Core (10.22.0):\n    - Firebase/CoreOnly\n"
            + "  - Firebase/CoreOnly (10.22.0)\n\nDEPENDENCIES:\n  - Alamofire\n")),
        "pkg:cocoapods/Alamofire@5.8.1", "pkg:cocoapods/Firebase@10.22.0");
  }

  @Test
  void conanfilePyTxtAndConaninfo() throws Exception {
    // Runtime requires, both the class attribute and those in requirements(), are reported with
    // any @user/channel suffix dropped; test and tool requirements are not reported.
    assertPurls(new ConanFileProcessor(visitor, new ConanFilePyReader()).process(zipped(dir, visitor, "conanfile.py",
        "class App(ConanFile):\n    requires = \"zlib/1.2.13\", \"boost/1.83.0@demo/stable\"\n"
            + "    test_requires = [\"gtest/1.14.0\"]\n    tool_requires = \"cmake/3.28.1\"\n"
            + "    exports_sources = \"src/*\"\n    def requirements(self):\n        self.requires(\"openssl/3.2.1\")\n"
            + "    def build_requirements(self):\n        self.tool_requires(\"ninja/1.11.1\")\n")),
        "pkg:conan/boost@1.83.0", "pkg:conan/openssl@3.2.1", "pkg:conan/zlib@1.2.13");
    // The version range on fmt gives no purl, and the [generators] section is ignored.
    assertPurls(new ConanFileProcessor(visitor, new ConanFileTxtReader()).process(zipped(dir, visitor, "conanfile.txt",
        "[requires]\nzlib/1.2.13\nfmt/[>=10 <11]\n\n[generators]\nCMakeDeps\n")), "pkg:conan/zlib@1.2.13");
    // The loose 3.Y.Z under [requires] gives nothing; the exact version comes from
    // [full_requires], with the text after the colon dropped.
    assertPurls(new ConanFileProcessor(visitor, new ConanFileTxtReader()).process(zipped(dir, visitor, "conaninfo.txt",
        "[settings]\n    os=Linux\n[requires]\n    openssl/3.Y.Z\n[full_requires]\n    openssl/3.2.1:6af9cc7\n")),
        "pkg:conan/openssl@3.2.1");
  }

  @Test
  void nugetPackagesConfigAndCsproj() throws Exception {
    assertPurls(new NugetPackagesConfigProcessor(visitor).process(zipped(dir, visitor, "packages.config",
        "<?xml version=\"1.0\"?><packages><package id=\"Newtonsoft.Json\" version=\"13.0.3\" targetFramework=\"net472\"/></packages>")),
        "pkg:nuget/Newtonsoft.Json@13.0.3");
    // Both forms of the PackageReference version are read: the attribute and the child element.
    assertPurls(new NugetCsProjFileProcessor(visitor).process(zipped(dir, visitor, "app.csproj",
        "<Project Sdk=\"Microsoft.NET.Sdk\"><ItemGroup><PackageReference Include=\"Serilog\" Version=\"3.1.1\"/>"
            + "<PackageReference Include=\"Dapper\"><Version>2.1.28</Version></PackageReference></ItemGroup></Project>")),
        "pkg:nuget/Dapper@2.1.28", "pkg:nuget/Serilog@3.1.1");
  }

  @Test
  void unreadableManifestGivesNoContent() throws Exception {
    // Truncated JSON makes the processor return null instead of throwing.
    assertNull(new PhpComposerProcessor(visitor).process(zipped(dir, visitor, "composer.lock", "{\"packages\": [")));
  }
}
