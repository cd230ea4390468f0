package com.telralix.insight.scan.file;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.InputStream;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlTable;

/**
 * Reads the projects of a Gopkg.lock, each at its version or, when it has none, its revision.
 */
public class GoLockFileReader implements ManifestProcessResult.PackageReader {
  @Override
  public Multimap<String, String> read(final InputStream in) throws Exception {
    // A file without a "projects" array reads as no packages rather than failing.
    TomlArray projects = Toml.parse(in).getArrayOrEmpty("projects");
    Multimap<String, String> packages = LinkedHashMultimap.create();
    for (int i = 0; i < projects.size(); i++) {
      TomlTable project = projects.getTable(i);
      // The revision is looked up only when there is no version; with neither, the value is null
      // and the blank check in sbom drops the project.
      packages.put(project.getString("name"), project.getString("version", () -> project.getString("revision")));
    }
    return packages;
  }
}
