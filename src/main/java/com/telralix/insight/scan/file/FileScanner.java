/*
 * Creates one FileVisitor per request, which shares the request's session, digester and
 * anonymizer, and visits the requested files in the order they were added. The first IOException
 * ends the scan and is rethrown unchecked with the file's listed name, and items added before it
 * remain in the session.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;

import java.io.IOException;
import java.io.UncheckedIOException;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Scans the files of a request (a {@link ModuleScanRequest} too) into its session.
 */
public class FileScanner {
  private final Digester digester;

  private final Anonymizer anonymizer;

  public FileScanner(final Digester digester, final Anonymizer anonymizer) {
    this.digester = checkNotNull(digester);
    this.anonymizer = checkNotNull(anonymizer);
  }

  public void scan(final FileScanRequest request) {
    FileVisitor visitor = new FileVisitor(request.getScanSession(), digester, anonymizer);
    for (FileScanRequest.ScanFile scanFile : request.getFiles()) {
      try {
        visitor.visit(scanFile.file, scanFile.name, scanFile.parentPath);
      }
      catch (IOException e) {
        throw new UncheckedIOException("Could not scan " + scanFile.name, e);
      }
    }
  }
}
