package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.archive.tar.TarBZip2Driver;
import de.schlichtherle.truezip.fs.archive.tar.TarDriver;
import de.schlichtherle.truezip.fs.archive.tar.TarGZipDriver;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.socket.IOPoolProvider;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * The archive types (file extensions) that the scanner opens, from the {@code archiveTypes} property.
 */
public class SupportedArchiveTypes {
  public static final String ARCHIVE_TYPES = "archiveTypes";

  public Set<String> getSupportedArchiveTypes(final Properties properties) {
    Set<String> types = new LinkedHashSet<>();
    // A missing property gives no types. Entries are trimmed, blank ones dropped and lowercased
    // with a fixed locale, so "ZIP" becomes "zip" under any default locale. Duplicates collapse,
    // and the first-seen order is kept.
    for (String type : properties.getProperty(ARCHIVE_TYPES, "").split(",")) {
      if (!type.trim().isEmpty()) {
        types.add(type.trim().toLowerCase(Locale.ENGLISH));
      }
    }
    return types;
  }

  /**
   * An archive detector that opens files with the given extensions: tar, tar.gz/tgz and tar.bz2/tbz2
   * as tar archives, zip as zip, any other as jar (zip with UTF-8 names).
   */
  public static TArchiveDetector newArchiveDetector(final Set<String> types) {
    IOPoolProvider pool = IOPoolLocator.SINGLETON;
    // Starts from the detector that recognizes nothing; each type adds a layer, so an empty set
    // opens no archives at all.
    TArchiveDetector detector = TArchiveDetector.NULL;
    for (String type : types) {
      FsDriver driver;
      if ("tar".equals(type)) {
        driver = new TarDriver(pool);
      }
      else if ("tgz".equals(type) || type.endsWith("tar.gz")) {
        driver = new TarGZipDriver(pool);
      }
      else if ("tbz2".equals(type) || type.endsWith("tar.bz2")) {
        driver = new TarBZip2Driver(pool);
      }
      else if ("zip".equals(type)) {
        driver = new ZipDriver(pool);
      }
      else {
        driver = new JarDriver(pool);
      }
      detector = new TArchiveDetector(detector, type, driver);
    }
    return detector;
  }
}
