package com.telralix.insight.scan.hash.internal;

import com.telralix.insight.scan.file.Config;
import com.telralix.insight.scan.hash.Digester;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The SHA-1 of a file's bytes. Class files are hashed by the Java digester when the configuration's
 * {@code hashJavaTypes} is set, and are left unhashed otherwise.
 */
public class DefaultDigester implements Digester {
  private final JavaDigester javaDigester;

  public DefaultDigester(final JavaDigester javaDigester) {
    this.javaDigester = checkNotNull(javaDigester);
  }

  @Override
  public String digest(final TFile file, final Config config) throws IOException {
    // The suffix match is case-sensitive, so "A.CLASS" is hashed as a plain file.
    if (file.getName().endsWith(".class")) {
      // Null leaves a class file unhashed, as the Digester contract allows.
      return config.hashJavaTypes ? javaDigester.digest(file, config) : null;
    }
    try (InputStream in = new TFileInputStream(file)) {
      // Streamed, so a large file is never held whole in memory.
      return DigestUtils.sha1Hex(in);
    }
  }
}
