package com.telralix.insight.scan.file;

/**
 * Files that a manifest names (such as its workspace's modules) to be scanned into the same session.
 */
public class ModuleScanRequest extends FileScanRequest {
  /**
   * Adds nothing to FileScanRequest; it is bound to the given session like any other request.
   */
  public ModuleScanRequest(final ScanSession scanSession) {
    super(scanSession);
  }
}
