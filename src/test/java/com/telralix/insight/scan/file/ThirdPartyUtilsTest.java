package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThirdPartyUtilsTest {
  /**
   * Smallest CycloneDX 1.5 JSON document with one library component, used to check detection by
   * its bomFormat value.
   */
  private static final String CYCLONEDX_JSON = "{\"bomFormat\":\"CycloneDX\",\"specVersion\":\"1.5\",\"version\":1,"
      + "\"components\":[{\"type\":\"library\",\"name\":\"a\",\"version\":\"1\",\"purl\":\"pkg:npm/a@1\"}]}";

  @TempDir
  Path dir;

  @Test
  void sbomContentIsKnownByFormatOrNamespace() throws Exception {
    assertTrue(ThirdPartyUtils.isSbomContent(file("bom.json", CYCLONEDX_JSON)));
    // A name that looks like an SBOM file is not enough; a bomFormat other than CycloneDX is
    // rejected.
    assertFalse(ThirdPartyUtils.isSbomContent(file("app-bom.json", "{\"bomFormat\":\"other\"}")));
    // XML is recognised by its CycloneDX schema namespace rather than by a bomFormat field.
    assertTrue(ThirdPartyUtils.isSbomContent(file("app.cdx.xml", "<bom xmlns=\"http://cyclonedx.org/schema/bom/1.4\"/>")));
  }

  @Test
  void invalidCycloneDxXmlIsUnsupportedWithErrorLocations() {
    String xml = "<bom xmlns=\"http://cyclonedx.org/schema/bom/1.5\" version=\"1\">\n<components>\n"
        + "<component type=\"library\"><nom>a</nom></component>\n</components>\n</bom>";
    UnsupportedSbomException e = assertThrows(UnsupportedSbomException.class,
        () -> ThirdPartyUtils.parseAndValidateCycloneDx(xml, SbomFormat.XML));
    assertTrue(e.getMessage().startsWith("Invalid CycloneDX 1.5 SBOM: line 3, column"), e.getMessage());
  }

  @Test
  void unknownCycloneDxSpecVersionIsUnsupported() {
    // specVersion 9.9 matches no known schema, so even unvalidated parsing rejects it as
    // unsupported.
    assertThrows(UnsupportedSbomException.class, () -> ThirdPartyUtils.parseCycloneDxWithNoValidation(
        "{\"bomFormat\":\"CycloneDX\",\"specVersion\":\"9.9\"}", SbomFormat.JSON));
  }

  @Test
  void unreadableSbomCannotBeProcessed() {
    // Truncated JSON cannot be parsed, which is a processing error rather than an unsupported
    // SBOM.
    assertThrows(SbomProcessingException.class,
        () -> ThirdPartyUtils.parseAndValidateCycloneDx("{\"bomFormat\":", SbomFormat.JSON));
  }

  @Test
  void spdxNeedsItsRequiredFields() throws Exception {
    ThirdPartyUtils.parseAndValidateSpdx("{\"spdxVersion\":\"SPDX-2.3\",\"SPDXID\":\"SPDXRef-DOCUMENT\","
        + "\"name\":\"app\",\"dataLicense\":\"CC0-1.0\"}", SbomFormat.JSON);
    UnsupportedSbomException e = assertThrows(UnsupportedSbomException.class, () -> ThirdPartyUtils.parseAndValidateSpdx(
        "<Document><spdxVersion>SPDX-2.3</spdxVersion><SPDXID>SPDXRef-DOCUMENT</SPDXID></Document>", SbomFormat.XML));
    assertEquals("Invalid SPDX document, missing name, dataLicense", e.getMessage());
  }

  /**
   * Writes the content into the temporary directory under the given name and wraps the path as a
   * TFile for the detection call.
   */
  private TFile file(final String name, final String content) throws Exception {
    return new TFile(Files.writeString(dir.resolve(name), content).toFile());
  }
}
