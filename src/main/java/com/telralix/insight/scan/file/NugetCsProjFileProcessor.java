package com.telralix.insight.scan.file;

/**
 * Turns the {@code <PackageReference Include Version>} elements of a .csproj file (the version as
 * attribute or child element) into CycloneDX JSON.
 */
public class NugetCsProjFileProcessor extends NugetPackagesConfigProcessor {
  public NugetCsProjFileProcessor(final FileVisitor fileVisitor) {
    // Package in the Include attribute; version in a Version attribute or a <Version> child.
    super(fileVisitor, "PackageReference", "Include", "Version");
  }
}
