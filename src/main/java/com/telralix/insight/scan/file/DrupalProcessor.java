package com.telralix.insight.scan.file;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import de.schlichtherle.truezip.file.TFile;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Turns a drupal-modules.txt into CycloneDX JSON: a module a line, its machine name and version
 * separated by a comma or white space; lines starting with '#' are comments.
 */
public class DrupalProcessor {
  private final FileVisitor fileVisitor;

  public DrupalProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile file) {
    return ManifestProcessResult.sbom(fileVisitor, file, "drupal", in -> {
      Multimap<String, String> packages = LinkedHashMultimap.create();
      for (String line : new String(in.readAllBytes(), UTF_8).split("\n")) {
        // "views,7.x-3.20" and "views 7.x-3.20" both give views and 7.x-3.20; further fields are
        // ignored. A blank line gives one field and is skipped.
        String[] fields = line.trim().split("[,\\s]+");
        // Only a "#" at the start of the line marks a comment.
        if (fields.length > 1 && !fields[0].startsWith("#")) {
          packages.put(fields[0], fields[1]);
        }
      }
      return packages;
    });
  }
}
