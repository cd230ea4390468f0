package com.telralix.nexus.ahc.internal;

import org.apache.commons.codec.digest.Md5Crypt;

/**
 * Crypts report passwords with the Apache variant of MD5 crypt ({@code $apr1$}).
 */
public final class MD5Crypt
{
  private MD5Crypt() {
  }

  public static String apacheCrypt(final String password) {
    // Each call draws a new random salt, so equal passwords give different hashes.
    return Md5Crypt.apr1Crypt(password);
  }
}
