package com.telralix.insight.scan.anon;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Tells which names are the scanning party's own, so that they are kept out of a scan.
 */
public class Anonymizer {
  /**
   * Whether a name is covered by one of the proprietary packages: it is one of them or lies below one
   * ({@code com.acme} covers {@code com.acme.web}, {@code @acme} covers {@code @acme/ui}).
   */
  public boolean isProprietary(@Nullable final String name, final Collection<String> proprietaryPackages) {
    // A null name is never proprietary.
    if (name == null) {
      return false;
    }
    for (String pkg : proprietaryPackages) {
      // An empty entry is skipped so that it covers nothing. The separator check keeps com.acme
      // from covering com.acmeweb.
      if (!pkg.isEmpty() && (name.equals(pkg) || name.startsWith(pkg + ".") || name.startsWith(pkg + "/"))) {
        return true;
      }
    }
    return false;
  }
}
