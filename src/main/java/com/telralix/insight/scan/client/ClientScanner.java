/*
 * Fills the scan's client map with a fixed scanner name, the scanner version, and the Java and
 * operating system properties, replacing any values already under those keys.
 */
package com.telralix.insight.scan.client;

import java.util.Map;

/**
 * Puts facts about the scanning client (scanner, Java runtime, operating system) into a scan.
 */
public class ClientScanner {
  public void scan(final ClientScanRequest request) {
    Map<String, String> client = request.getScan().getClient();
    // This is null when the package has no Implementation-Version manifest entry, and the version
    // then reads unknown.
    String version = ClientScanner.class.getPackage().getImplementationVersion();
    client.put("scannerName", "Security");
    client.put("scannerVersion", version != null ? version : "unknown");
    client.put("javaVersion", System.getProperty("java.version"));
    client.put("javaVendor", System.getProperty("java.vendor"));
    client.put("osName", System.getProperty("os.name"));
    client.put("osVersion", System.getProperty("os.version"));
    client.put("osArch", System.getProperty("os.arch"));
  }
}
