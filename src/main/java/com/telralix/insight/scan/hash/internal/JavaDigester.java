/*
 * Hashes a class file as the hex SHA-1 of its raw bytes, whatever the configuration holds;
 * DefaultDigester hands class files here only when hashJavaTypes is set.
 */
package com.telralix.insight.scan.hash.internal;

import com.telralix.insight.scan.file.Config;
import com.telralix.insight.scan.hash.Digester;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Hashes Java class files: the SHA-1 of the class file's bytes.
 */
public class JavaDigester implements Digester {
  @Override
  public String digest(final TFile file, final Config config) throws IOException {
    // The stream is closed once it has been hashed, even if reading fails.
    try (InputStream in = new TFileInputStream(file)) {
      return DigestUtils.sha1Hex(in);
    }
  }
}
