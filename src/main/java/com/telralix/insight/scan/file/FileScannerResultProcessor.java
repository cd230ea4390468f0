package com.telralix.insight.scan.file;

import com.google.common.io.ByteStreams;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.slf4j.Logger;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Gives a file's content, such as another tool's output, as it stands: its UTF-8 text.
 */
public class FileScannerResultProcessor {
  private final Logger log;

  public FileScannerResultProcessor(final Logger log) {
    this.log = log;
  }

  /**
   * The file's text; a file that cannot be read fails the scan, as its digest would.
   */
  public String process(final TFile file) {
    log.debug("Reading the content of {}", file.getPath());
    try (InputStream in = new TFileInputStream(file)) {
      // Malformed UTF-8 becomes replacement characters rather than failing.
      return new String(ByteStreams.toByteArray(in), UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException("Could not read " + file.getPath(), e);
    }
  }
}
