package com.telralix.insight.scan.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Files or folders to scan into a session.
 */
public class FileScanRequest {
  /**
   * The file and name are required; parentPath may be null.
   */
  static class ScanFile {
    final File file;

    final String name;

    final String parentPath;

    ScanFile(final File file, final String name, @Nullable final String parentPath) {
      this.file = checkNotNull(file);
      this.name = checkNotNull(name);
      this.parentPath = parentPath;
    }
  }

  private final ScanSession scanSession;

  /**
   * Files are kept, and later scanned, in the order they were added.
   */
  private final List<ScanFile> files = new ArrayList<>();

  public FileScanRequest(final ScanSession scanSession) {
    this.scanSession = checkNotNull(scanSession);
  }

  /**
   * Adds a file, listed under {@code name}, or a folder, whose files are listed by their paths under it.
   *
   * @param parentPath the item path the file's path is put under, or null for none
   */
  public void addFile(final File file, final String name, @Nullable final String parentPath) {
    files.add(new ScanFile(file, name, parentPath));
  }

  public ScanSession getScanSession() {
    return scanSession;
  }

  /**
   * Gives the list itself, not a copy.
   */
  List<ScanFile> getFiles() {
    return files;
  }
}
