package com.telralix.insight.scan.file;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import de.schlichtherle.truezip.file.TFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns the {@code <package id version>} elements of a packages.config into CycloneDX JSON.
 */
public class NugetPackagesConfigProcessor {
  private final FileVisitor fileVisitor;

  private final String element;

  private final String id;

  private final String version;

  public NugetPackagesConfigProcessor(final FileVisitor fileVisitor) {
    this(fileVisitor, "package", "id", "version");
  }

  /**
   * Reads the given elements, each with the package in its {@code id} attribute and the version in its
   * {@code version} attribute or child element.
   */
  NugetPackagesConfigProcessor(
      final FileVisitor fileVisitor, final String element, final String id, final String version) {
    this.fileVisitor = fileVisitor;
    this.element = element;
    this.id = id;
    this.version = version;
  }

  public String process(final TFile file) {
    return ManifestProcessResult.sbom(fileVisitor, file, "nuget", in -> {
      Multimap<String, String> packages = LinkedHashMultimap.create();
      // Matches elements of that name at any depth in the document.
      NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(element);
      for (int i = 0; i < nodes.getLength(); i++) {
        // getElementsByTagName returns only elements, so the cast holds.
        Element node = (Element) nodes.item(i);
        NodeList versions = node.getElementsByTagName(version);
        // The attribute wins over a child element. With neither, getAttribute gives "", as it does
        // for a missing id, and sbom drops the package as blank.
        packages.put(node.getAttribute(id), node.hasAttribute(version) || versions.getLength() == 0
            ? node.getAttribute(version) : versions.item(0).getTextContent().trim());
      }
      return packages;
    });
  }
}
