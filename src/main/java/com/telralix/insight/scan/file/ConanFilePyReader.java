package com.telralix.insight.scan.file;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Reads the references a conanfile.py quotes ({@code "name/version[@user/channel]"}, as in its requires
 * and self.requires calls) whose version starts with a digit.
 */
public class ConanFilePyReader
    implements ManifestProcessResult.PackageReader
{
  private static final Pattern REFERENCE = Pattern.compile("[\"']([\\w.+-]+)/(\\d[^@\"'\\s]*)(@[^\"'\\s]*)?[\"']");

  @Override
  public Multimap<String, String> read(final InputStream in) throws Exception {
    Multimap<String, String> packages = LinkedHashMultimap.create();
    Matcher matcher = REFERENCE.matcher(new String(in.readAllBytes(), UTF_8));
    while (matcher.find()) {
      packages.put(matcher.group(1), matcher.group(2));
    }
    return packages;
  }
}
