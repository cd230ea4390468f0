package com.telralix.insight.scan.file;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Reads the references ({@code name/version[@user/channel][:package id]}) under [requires] of a
 * conanfile.txt, or [requires] and [full_requires] of a conaninfo.txt; version ranges and the
 * placeholders of conaninfo's version modes (such as {@code 1.Y.Z}) are left out.
 */
public class ConanFileTxtReader implements ManifestProcessResult.PackageReader {
  /**
   * "zlib/1.2.13@user/channel:abc" gives zlib and 1.2.13; the version stops at @, :, # or white
   * space. A range starting with "[" fails the leading \w.
   */
  private static final Pattern REFERENCE = Pattern.compile("([\\w.+-]+)/(\\w[^@:#\\s]*)");

  @Override
  public Multimap<String, String> read(final InputStream in) throws Exception {
    Multimap<String, String> packages = LinkedHashMultimap.create();
    String section = "";
    // Splitting on "\n" leaves a trailing "\r" on CRLF files, which the trim removes.
    for (String line : new String(in.readAllBytes(), UTF_8).split("\n")) {
      line = line.trim();
      Matcher matcher = REFERENCE.matcher(line);
      // A section header stays in force until the next one; lines in any other section are
      // ignored.
      if (line.startsWith("[")) {
        section = line;
      }
      else if (section.matches("\\[(full_)?requires]") && matcher.lookingAt()
          && !matcher.group(2).matches(".*\\b[XYZ]\\b.*")) {
        packages.put(matcher.group(1), matcher.group(2));
      }
    }
    return packages;
  }
}
