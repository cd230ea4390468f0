package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import de.schlichtherle.truezip.file.TFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the PODS of a Podfile.lock ({@code name[/subspec] (version)}, alone or as the key of its own
 * dependencies) into CycloneDX JSON, a subspec counting as its pod.
 */
public class CocoaPodsProcessor {
  /**
   * "AFNetworking/Reachability (4.0.1)" gives AFNetworking and 4.0.1. Group 1 stops at the slash,
   * and \S* skips the subspec.
   */
  private static final Pattern POD = Pattern.compile("([^/\\s]+)\\S* \\((.+)\\)");

  private final FileVisitor fileVisitor;

  public CocoaPodsProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile file) {
    return ManifestProcessResult.sbom(fileVisitor, file, "cocoapods", in -> {
      Multimap<String, String> packages = LinkedHashMultimap.create();
      for (JsonNode pod : new ObjectMapper(new YAMLFactory()).readTree(in).path("PODS")) {
        // A pod with dependencies is a map whose single key is the pod's own entry. The pod and
        // its subspecs at one version collapse into one entry.
        Matcher matcher = POD.matcher(pod.isTextual() ? pod.asText() : pod.fieldNames().next());
        if (matcher.matches()) {
          packages.put(matcher.group(1), matcher.group(2));
        }
      }
      return packages;
    });
  }
}
