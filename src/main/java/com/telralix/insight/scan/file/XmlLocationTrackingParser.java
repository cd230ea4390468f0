/*
 * A CycloneDX XmlParser whose validate checks the stream against the schema for the requested
 * CycloneDX version and returns each reported problem wrapped as a ParseException.
 */
package com.telralix.insight.scan.file;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.cyclonedx.Version;
import org.cyclonedx.exception.ParseException;
import org.cyclonedx.parsers.XmlParser;
import org.xml.sax.SAXException;

/**
 * Extends {@link XmlParser} so that validation is done by {@link XmlValidator}.
 */
public class XmlLocationTrackingParser extends XmlParser {

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ParseException> validate(final Source xmlSource,
                                       final Version version)
      throws IOException {
    // The source must be a StreamSource that holds an input stream; any other Source type fails
    // the cast.
    try {
      return new XmlValidator()
          .validate(
              ((StreamSource)xmlSource).getInputStream(),
              getXmlSchema(version))
          .stream()
          .map(e -> new ParseException(e.getMessage(), e))
          .collect(Collectors.toList());
    }
    catch (SAXException e) {
      // A SAXException is rethrown unchecked instead of being returned as a validation error.
      throw new RuntimeException(e);
    }
  }

}
