package com.telralix.insight.scan.file;

import com.google.common.io.ByteStreams;
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ScanItem;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TVFS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Walks a file or folder, opening archives (nested ones too) with the configured archive detector,
 * and adds every file to the scan session as an item: archives themselves as well as their members,
 * whose paths take the form {@code outer.zip!/inner.jar!/a/B.class}.
 */
public class FileVisitor {
  public final Logger log = LoggerFactory.getLogger(FileVisitor.class);

  private final ScanSession scanSession;

  private final Digester digester;

  private final Anonymizer anonymizer;

  /**
   * The item path of the file being added; a manifest's module folder is listed beside it.
   */
  String itemPath = "";

  public FileVisitor(final ScanSession scanSession, final Digester digester, final Anonymizer anonymizer) {
    this.scanSession = scanSession;
    this.digester = digester;
    this.anonymizer = anonymizer;
  }

  public ScanSession getScanSession() {
    return scanSession;
  }

  public Config getConfig() {
    return scanSession.getConfig();
  }

  /**
   * Whether a resource (package, group, module) name may go into the scan: not when a configured
   * proprietary package covers it.
   */
  public boolean includeResourceName(@Nullable final String name) {
    return !anonymizer.isProprietary(name, getConfig().proprietaryPackages);
  }

  /**
   * The text of a container file, or null when it cannot be read.
   */
  public String processContainerFile(final TFile file) {
    try (InputStream in = new TFileInputStream(file)) {
      return new String(ByteStreams.toByteArray(in), UTF_8);
    }
    catch (IOException e) {
      log.warn("Could not read container file {}: {}", file, e.toString());
      return null;
    }
  }

  /**
   * Visits a file, listed as {@code name}, or a folder, whose files are listed by their paths under it;
   * both under {@code parentPath} when it is given.
   */
  void visit(final File file, final String name, @Nullable final String parentPath) throws IOException {
    TFile root = new TFile(file, getConfig().archiveDetector);
    String prefix = parentPath == null ? "" : parentPath + "/";
    // An opened archive is a directory too, hence the archive check. A plain folder gets no item
    // of its own, and its name is not used.
    if (root.isDirectory() && !isArchive(root)) {
      visitChildren(root, prefix);
    }
    else {
      // parentPath "app" and name "lib.jar" give "app/lib.jar".
      visit(root, prefix + name);
    }
  }

  private void visit(final TFile file, final String path) throws IOException {
    if (isArchive(file)) {
      // The archive's own bytes become an item before any of its members.
      addItem(file.toNonArchiveFile(), path);
      try {
        visitChildren(file, path + "!/");
      }
      finally {
        // unmounting the outermost archive releases the nested ones too
        if (file.getEnclArchive() == null) {
          TVFS.umount(file);
        }
      }
    }
    else if (file.isDirectory()) {
      visitChildren(file, path + "/");
    }
    else {
      addItem(file.toNonArchiveFile(), path);
    }
  }

  private void visitChildren(final TFile dir, final String prefix) throws IOException {
    TFile[] children = dir.listFiles();
    // listFiles gives null on failure. Throwing makes the scan fail instead of silently missing
    // files.
    if (children == null) {
      throw new IOException("Could not list " + dir);
    }
    // Sorting by name makes the order of items, and which of them claims a path first, independent
    // of the listing order.
    Arrays.sort(children, Comparator.comparing(TFile::getName));
    for (TFile child : children) {
      visit(child, prefix + child.getName());
    }
  }

  /**
   * An archive that opens; an unreadable one, or a folder with an archive's name, is not.
   */
  private boolean isArchive(final TFile file) {
    return file.isArchive() && file.isDirectory() && file.toNonArchiveFile().isFile();
  }

  private void addItem(final TFile file, final String path) throws IOException {
    // When the session refuses the path, the file is skipped before any hashing or content
    // processing.
    if (!scanSession.claim(path)) {
      return;
    }
    // Must be set before content processing, which reads it to place a manifest's module folder.
    // It then keeps the last added path.
    itemPath = path;
    ScanItem item = new ScanItem(path, file.length());
    // The digest is taken before the content, so an unreadable file fails here first.
    item.setSha1(digester.digest(file, getConfig()));
    // The one place where each file's item gets its content
    new ManifestContentProcessor(getConfig(), anonymizer, digester, log).setScanItemContent(item, file, this);
    scanSession.addItem(item);
  }
}
