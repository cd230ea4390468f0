/*
 * Runs the Maven POM and Gradle build processors on build files placed inside a zip and compares
 * the package URLs of the resulting CycloneDX JSON. Each case builds a visitor with
 * ManifestFiles.visitor, zips the file with that visitor, and hands the zipped entry to a
 * processor made from the same visitor. The purls are compared after sorting, so output order does
 * not matter.
 */
package com.telralix.insight.scan.file;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.insight.scan.file.ManifestFiles.purls;
import static com.telralix.insight.scan.file.ManifestFiles.visitor;
import static com.telralix.insight.scan.file.ManifestFiles.zipped;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JvmBuildProcessorsTest {
  /**
   * The version ${a} of lib resolves through ${b} to 1.2. The dependency managed has no version of
   * its own and takes 3.0 from dependencyManagement. The test-scoped tested, the range-versioned
   * ranged and the proprietary com.acme:secret appear in neither expected list.
   */
  private static final String POM = "<project><properties><a>${b}</a><b>1.2</b></properties><dependencies>"
      + dep("lib", "${a}", "<classifier>jdk8</classifier>") + dep("managed", null, "")
      + dep("tested", "1.0", "<scope>test</scope>") + dep("ranged", "[1.0,2.0)", "")
      + "<dependency><groupId>com.acme</groupId><artifactId>secret</artifactId><version>1</version></dependency>"
      + "</dependencies><dependencyManagement><dependencies>"
      + dep("managed", "3.0", "") + dep("bom", "4.0", "<type>pom</type>")
      + "</dependencies></dependencyManagement></project>";

  private static final String MANAGED = "pkg:maven/org.x/managed@3.0?type=jar";

  private static final String LIB = "pkg:maven/org.x/lib@1.2?classifier=jdk8&type=jar";

  @TempDir
  Path dir;

  @Test
  void pomWithPropertiesAndDependencyManagement() throws Exception {
    // With management included, the pom-typed bom entry from dependencyManagement is also
    // expected; excluding management removes only bom, and managed still gets its version from
    // that section.
    FileVisitor including = visitor("excludeMavenDependencyManagement", "false");
    assertEquals(List.of("pkg:maven/org.x/bom@4.0?type=pom", LIB, MANAGED),
        purls(new MavenPomProcessor(including).process(zipped(dir, including, "pom.xml", POM))));
    FileVisitor excluding = visitor("excludeMavenDependencyManagement", "true");
    assertEquals(List.of(LIB, MANAGED),
        purls(new MavenPomProcessor(excluding).process(zipped(dir, excluding, "pom.xml", POM))));
  }

  @Test
  void pomEmbeddedUnderMetaInfIsSkipped() throws Exception {
    FileVisitor visitor = visitor();
    // A pom under META-INF/maven yields null instead of an empty document.
    assertNull(new MavenPomProcessor(visitor).process(zipped(dir, visitor, "META-INF/maven/org.x/lib/pom.xml", POM)));
  }

  @Test
  void gradleBuildGivesDeclaredDependencies() throws Exception {
    FileVisitor visitor = visitor();
    String build = "buildscript { dependencies { classpath 'com.android.tools.build:gradle:7.0.0' } }\n"
        + "def guavaVersion = '33.0-jre'\next {\n  slf4j = \"2.0.7\"\n}\n"
        + "repositories { maven { url 'https://repo.example.com:8443/maven' } }\ndependencies {\n"
        + "  implementation \"com.google.guava:guava:$guavaVersion\"\n  api(\"org.slf4j:slf4j-api:${slf4j}\")\n"
        + "  runtimeOnly group: 'org.postgresql', name: 'postgresql', version: '42.7.4'\n"
        + "  implementation 'net.java.dev.jna:jna:5.13.0:jpms@jar'\n  implementation 'org.x:dynamic:1.+'\n"
        + "  implementation \"org.x:unknown:$nowhere\"\n  testImplementation 'junit:junit:4.13.2'\n"
        + "  compileOnly 'org.projectlombok:lombok:1.18.30'\n  implementation 'com.acme:secret:1.0'\n"
        + "  implementation project(':core')\n  // implementation 'org.x:commented:1.0'\n}\n";
    // The def variable, the ext property, the map notation and the classifier form are each
    // expected. The buildscript classpath, the 1.+ version, the unresolved $nowhere, the test and
    // compileOnly scopes, com.acme, project(':core') and the commented line give nothing.
    assertEquals(List.of("pkg:maven/com.google.guava/guava@33.0-jre?type=jar",
            "pkg:maven/net.java.dev.jna/jna@5.13.0?classifier=jpms&type=jar",
            "pkg:maven/org.postgresql/postgresql@42.7.4?type=jar", "pkg:maven/org.slf4j/slf4j-api@2.0.7?type=jar"),
        purls(new GradleBuildProcessor(visitor).process(zipped(dir, visitor, "build.gradle", build))));
  }

  /**
   * Builds one org.x dependency element; a null version omits the version element entirely, and
   * more is appended verbatim for a classifier, a scope or a type.
   */
  private static String dep(final String artifactId, final String version, final String more) {
    return "<dependency><groupId>org.x</groupId><artifactId>" + artifactId + "</artifactId>"
        + (version == null ? "" : "<version>" + version + "</version>") + more + "</dependency>";
  }
}
