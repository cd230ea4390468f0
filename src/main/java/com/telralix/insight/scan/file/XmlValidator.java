/*
 * Validates an XML stream against a compiled schema and collects its problems instead of stopping
 * at the first one. Warnings are dropped, recoverable errors are gathered in order, and a fatal
 * error ends validation and is added last. Each collected exception is rebuilt so that its message
 * begins with its line and column.
 */
package com.telralix.insight.scan.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates XML against a schema, giving every error found, each message saying its line and column.
 */
public class XmlValidator {
  public List<SAXParseException> validate(final InputStream xml, final Schema schema)
      throws SAXException, IOException {
    List<SAXParseException> errors = new ArrayList<>();
    Validator validator = schema.newValidator();
    validator.setErrorHandler(new ErrorHandler() {
      @Override
      public void warning(final SAXParseException e) {
      }

      @Override
      public void error(final SAXParseException e) {
        errors.add(located(e));
      }

      @Override
      public void fatalError(final SAXParseException e) throws SAXParseException {
        // Rethrowing stops the validator at once; the catch below records the error.
        throw e;
      }
    });
    try {
      validator.validate(new StreamSource(xml));
    }
    catch (SAXParseException e) {
      // XML that is not well-formed stops validation at its first fatal error
      errors.add(located(e));
    }
    // Empty when the document is valid against the schema.
    return errors;
  }

  private static SAXParseException located(final SAXParseException e) {
    return new SAXParseException(
        String.format("line %d, column %d: %s", e.getLineNumber(), e.getColumnNumber(), e.getMessage()),
        e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber(), e);
  }
}
