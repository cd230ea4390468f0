/*
 * Wraps a newly created file in gzip compression and gives it to a ScanWriter; if creating the
 * gzip stream fails, the file stream is closed before the error is rethrown.
 */
package com.telralix.insight.scan.model.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Opens scan writers on gzipped files.
 */
public class ScanWriterFactory {
  public ScanWriter newWriter(final File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      return new ScanWriter(new GZIPOutputStream(out));
    }
    catch (IOException | RuntimeException e) {
      out.close();
      throw e;
    }
  }
}
