/*
 * Builds a gzip-compressed XML scan of one application archive and reports which archive
 * extensions the scanner accepts. scan writes into a new temp file through a ScanWriter in a fixed
 * order: open the scan, write the configuration, gather client information, hash the file, write
 * the summary, then close. Both scan and getSupportedArchiveTypes start from the default
 * configuration built by defaults. The property loader, writer factory and scanners are single
 * instances created with this singleton and reused on every call, and the archive-type set is
 * computed on first request and cached.
 */
package com.telralix.nexus.ahc.internal;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.archive.SupportedArchiveTypes;
import com.telralix.insight.scan.client.ClientScanRequest;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.config.ScanPropertiesLoader;
import com.telralix.insight.scan.file.FileScanRequest;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.file.ScanSession;
import com.telralix.insight.scan.hash.internal.DefaultDigester;
import com.telralix.insight.scan.hash.internal.JavaDigester;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.model.io.ScanWriterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

@Named
@Singleton
public class ScanFactory
    extends ComponentSupport
{
  private final ScanPropertiesLoader scanPropertiesLoader = new ScanPropertiesLoader();

  private final ScanWriterFactory scanWriterFactory = new ScanWriterFactory();

  private final FileScanner fileScanner = new FileScanner(
      new DefaultDigester(
          new JavaDigester()),
      new Anonymizer());

  private final SupportedArchiveTypes supportedArchiveTypesBase = new SupportedArchiveTypes();

  private final ClientScanner clientScanner = new ClientScanner();

  private Set<String> supportedArchiveTypes;

  /**
   * Builds a new configuration on every call: four fixed properties are set (empty include and
   * exclude filters, Java type hashing on, IP address collection off), aliases are resolved, and
   * then the loader's defaults are loaded. A failure to load defaults becomes an
   * IllegalStateException, so callers never get a checked exception from here.
   */
  private ScanConfiguration defaults() {
    Properties properties = new Properties();

    properties.setProperty("fileIncludes", "");
    properties.setProperty("fileExcludes", "");
    properties.setProperty("hashJavaTypes", "true");
    properties.setProperty("ipAddresses", "false");

    scanPropertiesLoader.resolveAliases(properties);
    try {
      scanPropertiesLoader.loadDefaults(properties, null);
    }
    catch (IOException e) {
      throw new IllegalStateException("Could not load scan configuration defaults", e);
    }
    return new ScanConfiguration(properties);
  }

  /**
   * Scan given application archive.
   */
  public File scan(
      final File applicationFile, final String applicationFilename,
      final String reportLabel, final String reportPassword, Collection<String> proprietaryPackages
  ) throws IOException {
    // The temp file is created before the writer opens it. On success it belongs to the caller,
    // and on any failure below it is deleted.
    final File scanFile = Files.createTempFile("ahc-scan-", ".xml.gz").toFile();

    log.debug("Hashing application {} to {}", applicationFile, scanFile);
    try (ScanWriter scanWriter = scanWriterFactory.newWriter(scanFile)) {
      Scan scan = new Scan();
      scan.getSummary().setStartTime();

      // The scan must be opened on the writer before the configuration, client data, file entries
      // and summary are written. closeScan at the end completes it.
      scanWriter.openScan(scan);

      ScanConfiguration config = defaults();
      config.setProperty("scanLabel", reportLabel);
      // With no password, no security property is set. Otherwise the stored value is what
      // MD5Crypt.apacheCrypt returns, not the password itself.
      if (reportPassword != null) {
        config.setProperty("security", MD5Crypt.apacheCrypt(reportPassword));
      }
      // Packages are joined with commas, so [com.a, com.b] becomes "com.a,com.b" and an empty
      // collection gives an empty string. The collection itself must not be null.
      config.setProperty("proprietaryPackages", String.join(",", proprietaryPackages));

      scan.setConfiguration(config);
      scanWriter.writeConfiguration(scan.getConfiguration());

      // scan information about client
      clientScanner.scan(new ClientScanRequest(scan));

      // The session joins the scan model and the open writer, and the file scanner receives both
      // through it.
      FileScanRequest scanRequest = new FileScanRequest(new ScanSession(scan, scanWriter));
      scanRequest.addFile(applicationFile, applicationFilename, null);
      fileScanner.scan(scanRequest);

      scan.getSummary().setEndTime();
      scanWriter.writeSummary(scan.getSummary());

      scanWriter.closeScan();
    }
    catch (RuntimeException | IOException e) {
      // Runtime and I/O failures both remove the partial temp file before the same exception is
      // rethrown. A failed delete is only logged, so the original error still propagates.
      if (!scanFile.delete()) {
        log.warn("Failed to delete temporary scan file for application {}: {}", applicationFilename, scanFile);
      }
      throw e;
    }
    log.debug("Hashed application {} to {}", applicationFile, scanFile);

    return scanFile;
  }

  public Set<String> getSupportedArchiveTypes() {
    // Computed from the default configuration on the first call and reused on later calls. It is
    // returned wrapped so that callers cannot modify the cached set.
    if (supportedArchiveTypes == null) {
      supportedArchiveTypes = supportedArchiveTypesBase.getSupportedArchiveTypes(defaults().getProperties());
    }
    return Collections.unmodifiableSet(supportedArchiveTypes);
  }
}
