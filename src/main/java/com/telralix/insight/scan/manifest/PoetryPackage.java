package com.telralix.insight.scan.manifest;

import java.util.HashSet;
import java.util.Set;

/**
 * A package of a poetry.lock file: its coordinates, the qualifier and extension of one of its
 * distribution files, the purls of the packages depending on it and the packages it depends on.
 * Equality is identity, since qualifier and extension are filled in while the package sits in sets.
 */
public class PoetryPackage {
  private final String name;

  private final String version;

  /**
   * Set after construction and not part of equality, which stays identity.
   */
  private String qualifier;

  private String extension;

  /**
   * Purls of the packages depending on this one; a parent recorded twice counts once.
   */
  private final Set<String> parentsPurl = new HashSet<>();

  /**
   * Held by identity, so two objects with equal name and version both stay.
   */
  private final Set<PoetryPackage> poetryPackages = new HashSet<>();

  public PoetryPackage(final String name, final String version) {
    // Qualifier and extension stay null until set.
    this(name, version, null, null);
  }

  public PoetryPackage(final String name, final String version, final String qualifier, final String extension) {
    this.name = name;
    this.version = version;
    this.qualifier = qualifier;
    this.extension = extension;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getQualifier() {
    return qualifier;
  }

  public void setQualifier(final String qualifier) {
    this.qualifier = qualifier;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(final String extension) {
    this.extension = extension;
  }

  public Set<String> getParentsPurl() {
    return parentsPurl;
  }

  public Set<PoetryPackage> getPoetryPackages() {
    return poetryPackages;
  }
}
