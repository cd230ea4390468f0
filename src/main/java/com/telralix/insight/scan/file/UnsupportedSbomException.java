package com.telralix.insight.scan.file;

/**
 * An SBOM that is invalid or of an unsupported spec version; the file is logged and ignored.
 */
public class UnsupportedSbomException extends Exception {
  /**
   * No cause: the message alone says what is invalid or unsupported.
   */
  public UnsupportedSbomException(final String message) {
    super(message);
  }
}
