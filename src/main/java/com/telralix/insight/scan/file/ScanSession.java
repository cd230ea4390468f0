package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A scan being made: its configuration as {@link Config}, and the writer its items go to.
 */
public class ScanSession {
  private final Scan scan;

  private final ScanWriter scanWriter;

  private final Config config;

  /**
   * Paths claimed so far, guarded by this object's lock.
   */
  private final Set<String> paths = new HashSet<>();

  public ScanSession(final Scan scan, final ScanWriter scanWriter) {
    this.scan = checkNotNull(scan);
    this.scanWriter = checkNotNull(scanWriter);
    // Throws NullPointerException when the scan has no configuration set yet.
    this.config = new Config(scan.getConfiguration().getProperties());
  }

  public Scan getScan() {
    return scan;
  }

  public Config getConfig() {
    return config;
  }

  /**
   * The licensed features of this session. Nothing grants any, so this is always empty.
   */
  public Set<String> getLicensedFeatures() {
    return Collections.emptySet();
  }

  /**
   * Whether the item path is new to the scan, taking it; a file that both the walk and a module scan
   * reach is added once.
   */
  public synchronized boolean claim(final String path) {
    // Only the first caller for a path gets true.
    return paths.add(path);
  }

  /**
   * Writes an item and counts it in the scan's summary.
   */
  public synchronized void addItem(final ScanItem item) throws IOException {
    // Writing and counting share one lock, so the item count matches the items written even with
    // concurrent callers.
    scanWriter.writeItem(item);
    scan.getSummary().incrementItemCount();
  }
}
