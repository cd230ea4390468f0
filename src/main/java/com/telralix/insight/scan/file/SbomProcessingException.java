package com.telralix.insight.scan.file;

/**
 * An SBOM that could not be processed at all; the scan fails.
 */
public class SbomProcessingException extends Exception {
  /**
   * Keeps the reader's or parser's failure as the cause.
   */
  public SbomProcessingException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
