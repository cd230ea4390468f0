package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.Scan;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Asks for the facts about the scanning client to be put into a scan.
 */
public class ClientScanRequest {
  private final Scan scan;

  public ClientScanRequest(final Scan scan) {
    // A null scan fails here, at construction, rather than later when the client scanner writes
    // into it.
    this.scan = checkNotNull(scan);
  }

  public Scan getScan() {
    return scan;
  }
}
