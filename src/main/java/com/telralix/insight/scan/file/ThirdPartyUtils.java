package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.cyclonedx.Format;
import org.cyclonedx.Version;
import org.cyclonedx.exception.ParseException;
import org.cyclonedx.model.Bom;
import org.cyclonedx.parsers.JsonParser;
import org.cyclonedx.parsers.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Reads the SBOMs (CycloneDX, SPDX) that an application carries, which the scan passes on as
 * third-party content.
 */
public final class ThirdPartyUtils {
  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Matched as a prefix against an XML root's namespace, so the namespace of any spec version
   * under it counts.
   */
  private static final String CYCLONEDX_NAMESPACE = "http://cyclonedx.org/schema/bom/";

  private ThirdPartyUtils() {
  }

  /**
   * Whether the file (named *.json or *.xml) is a CycloneDX document: JSON whose bomFormat is CycloneDX,
   * or XML in a CycloneDX namespace.
   */
  public static boolean isSbomContent(final TFile file) {
    // The whole file is read into memory before being handed to the JSON or the XML reader.
    try (InputStream in = new TFileInputStream(file)) {
      byte[] data = ByteStreams.toByteArray(in);
      // Only a .json ending selects JSON; any other name, .xml included, goes to the XML reader.
      if (file.getName().toLowerCase(Locale.ROOT).endsWith(".json")) {
        // path and asText never give null, so a missing bomFormat simply fails the comparison.
        return "CycloneDX".equals(readJson(data).path("bomFormat").asText());
      }
      String namespace = readXml(data).getDocumentElement().getNamespaceURI();
      // A root with no namespace gives null and counts as not CycloneDX.
      return namespace != null && namespace.startsWith(CYCLONEDX_NAMESPACE);
    }
    catch (IOException | SbomProcessingException e) {
      // Unreadable files and content that is not well-formed JSON or XML count as no SBOM rather
      // than failing the scan.
      return false;
    }
  }

  /**
   * Parses a CycloneDX SBOM after validating it against its spec version's schema.
   */
  public static Bom parseAndValidateCycloneDx(final String data, final SbomFormat source)
      throws SbomProcessingException, UnsupportedSbomException {
    byte[] bytes = data.getBytes(UTF_8);
    // Resolving the version first reports an unknown spec version as UnsupportedSbomException
    // before any schema work is done.
    Version version = cycloneDxVersion(bytes, source);
    List<ParseException> errors;
    try {
      // validate returns the schema errors as a list rather than throwing, so they can all be
      // reported together.
      errors = parser(source).validate(bytes, version);
    }
    catch (IOException e) {
      throw new SbomProcessingException("Could not validate the CycloneDX SBOM", e);
    }
    if (!errors.isEmpty()) {
      // Joins the messages with "; ", so two errors give e.g. "Invalid CycloneDX 1.4 SBOM: first;
      // second".
      throw new UnsupportedSbomException("Invalid CycloneDX " + version.getVersionString() + " SBOM: "
          + errors.stream().map(Exception::getMessage).collect(Collectors.joining("; ")));
    }
    // The bytes are read again, this time into the model.
    return parse(bytes, source);
  }

  public static Bom parseCycloneDxWithNoValidation(final String data, final SbomFormat source)
      throws SbomProcessingException, UnsupportedSbomException {
    byte[] bytes = data.getBytes(UTF_8);
    // The version is still resolved and its result dropped, so a document of an unknown spec
    // version is rejected even without validation.
    cycloneDxVersion(bytes, source);
    return parse(bytes, source);
  }

  /**
   * Parses an SPDX 2.x document and checks the fields every document must have.
   */
  public static void parseAndValidateSpdx(final String data, final SbomFormat source)
      throws SbomProcessingException, UnsupportedSbomException {
    Function<String, String> fields = spdxFields(data, source);
    String version = fields.apply("spdxVersion");
    if (!version.startsWith("SPDX-2.")) {
      throw new UnsupportedSbomException("Unsupported SPDX version '" + version + "'");
    }
    List<String> missing = Stream.of("SPDXID", "name", "dataLicense")
        .filter(name -> fields.apply(name).isEmpty()).collect(Collectors.toList());
    if (!missing.isEmpty()) {
      throw new UnsupportedSbomException("Invalid SPDX document, missing " + String.join(", ", missing));
    }
  }

  public static void parseSpdxWithNoValidation(final String data, final SbomFormat source)
      throws SbomProcessingException {
    // Only checks that the document reads as JSON or XML; no field is looked at.
    spdxFields(data, source);
  }

  private static Parser parser(final SbomFormat source) {
    // XML goes to the location-tracking parser; any other format goes to the library's JSON
    // parser.
    return source == SbomFormat.XML ? new XmlLocationTrackingParser() : new JsonParser();
  }

  private static Bom parse(final byte[] data, final SbomFormat source) throws SbomProcessingException {
    try {
      return parser(source).parse(data);
    }
    catch (ParseException e) {
      throw new SbomProcessingException("Could not parse the CycloneDX SBOM", e);
    }
  }

  /**
   * The spec version named by the document: its specVersion (JSON) or its namespace (XML).
   */
  private static Version cycloneDxVersion(final byte[] data, final SbomFormat source)
      throws SbomProcessingException, UnsupportedSbomException {
    boolean xml = source == SbomFormat.XML;
    // For XML the root namespace identifies the version; for JSON the specVersion text does, which
    // is empty when absent.
    String id = xml ? readXml(data).getDocumentElement().getNamespaceURI()
        : readJson(data).path("specVersion").asText();
    for (Version version : Version.values()) {
      // A JSON match also needs the version to support JSON, so a version that the library offers
      // only as XML is rejected for JSON input.
      if (xml ? version.getNamespace().equals(id)
          : version.getVersionString().equals(id) && version.getFormats().contains(Format.JSON)) {
        return version;
      }
    }
    // A missing XML namespace reaches this point as null and shows as 'null' in the message.
    throw new UnsupportedSbomException("Unsupported CycloneDX spec version '" + id + "'");
  }

  /**
   * The top-level fields of an SPDX document by name, each trimmed, empty when absent.
   */
  private static Function<String, String> spdxFields(final String data, final SbomFormat source)
      throws SbomProcessingException {
    byte[] bytes = data.getBytes(UTF_8);
    // The returned function holds the parsed tree, so the document is read once however many
    // fields are asked for.
    if (source == SbomFormat.JSON) {
      JsonNode root = readJson(bytes);
      return name -> root.path(name).asText().trim();
    }
    Element root = readXml(bytes).getDocumentElement();
    return name -> {
      // Only direct children of the root are searched, by local name so that any namespace prefix
      // is ignored; text nodes have no local name and never match, and the first match wins.
      for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
        if (name.equals(node.getLocalName())) {
          return node.getTextContent().trim();
        }
      }
      // An absent field gives an empty string, which the callers treat as missing.
      return "";
    };
  }

  private static JsonNode readJson(final byte[] data) throws SbomProcessingException {
    try {
      return JSON.readTree(data);
    }
    catch (IOException e) {
      throw new SbomProcessingException("Could not read the SBOM as JSON", e);
    }
  }

  private static Document readXml(final byte[] data) throws SbomProcessingException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }
    catch (ParserConfigurationException | SAXException | IOException e) {
      throw new SbomProcessingException("Could not read the SBOM as XML", e);
    }
  }
}
