package com.telralix.insight.scan.hash;

import com.telralix.insight.scan.file.Config;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;

/**
 * Hashes the files of a scan.
 */
public interface Digester {
  /**
   * @return the hex SHA-1 of the file as this digester computes it, or null when the configuration
   *         says the file is not to be hashed
   */
  String digest(TFile file, Config config) throws IOException;
}
