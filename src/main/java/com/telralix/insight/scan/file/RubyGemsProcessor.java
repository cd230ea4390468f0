package com.telralix.insight.scan.file;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import de.schlichtherle.truezip.file.TFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Turns the gems a Gemfile.lock's sections list under "specs:" ({@code name (version[-platform])}, at
 * four spaces' indent; their own dependencies sit deeper) into CycloneDX JSON.
 */
public class RubyGemsProcessor {
  /**
   * Exactly four spaces of indent, so the deeper dependency lines never match; the version stops
   * at the first '-', dropping any platform: "    nokogiri (1.13.10-x86_64-linux)" gives nokogiri,
   * 1.13.10.
   */
  private static final Pattern SPEC = Pattern.compile(" {4}(\\S+) \\(([^)\\s-]+)[^)]*\\)");

  private final FileVisitor fileVisitor;

  public RubyGemsProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile file) {
    return ManifestProcessResult.sbom(fileVisitor, file, "gem", in -> {
      // A set-valued multimap in first-seen order, so a gem listed in two sections with one
      // version is kept once.
      Multimap<String, String> packages = LinkedHashMultimap.create();
      for (String line : new String(in.readAllBytes(), UTF_8).split("\r?\n")) {
        Matcher matcher = SPEC.matcher(line);
        if (matcher.matches()) {
          packages.put(matcher.group(1), matcher.group(2));
        }
      }
      return packages;
    });
  }
}
