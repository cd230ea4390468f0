package com.telralix.insight.scan.file;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Reads the references ({@code "name/version[@user/channel]"}) that a conanfile.py quotes in its
 * {@code requires} attribute and {@code self.requires} calls, whose version starts with a digit; test and
 * tool requirements are left out, as the conanfile.txt reader leaves them.
 */
public class ConanFilePyReader implements ManifestProcessResult.PackageReader {
  /**
   * Captures the quoted strings after "requires =" or "requires(", alone or in a tuple or list. \b
   * does not match after "_", so test_requires and tool_requires are not matched.
   */
  private static final Pattern REQUIRES = Pattern.compile("\\brequires\\s*[=(]\\s*[(\\[]?((\\s*,?\\s*[\"'][^\"']*[\"'])+)");

  /**
   * "fmt/9.1.0@user/stable" gives fmt and 9.1.0. A version not starting with a digit, such as a
   * range "[>1.0]", is skipped.
   */
  private static final Pattern REFERENCE = Pattern.compile("[\"']([\\w.+-]+)/(\\d[^@\"'\\s]*)(@[^\"'\\s]*)?[\"']");

  @Override
  public Multimap<String, String> read(final InputStream in) throws Exception {
    Multimap<String, String> packages = LinkedHashMultimap.create();
    Matcher requires = REQUIRES.matcher(new String(in.readAllBytes(), UTF_8));
    while (requires.find()) {
      Matcher matcher = REFERENCE.matcher(requires.group(1));
      while (matcher.find()) {
        packages.put(matcher.group(1), matcher.group(2));
      }
    }
    return packages;
  }
}
