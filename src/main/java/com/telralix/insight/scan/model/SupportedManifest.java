/*
 * Maps exact manifest file names to the content type that items made from them receive, and
 * fromFilename looks an entry up by name. Several names can share a content type, as the three
 * Conan files do, but each name appears once, so a name has at most one entry. Names are compared
 * exactly and with case, so "Package.json" or a full path finds nothing. Content types without an
 * entry here, such as NUGET_CSPROJ_FILE or SBOM, are never reached through this lookup.
 */
package com.telralix.insight.scan.model;

import java.util.Arrays;

/**
 * The manifests the scanner reads by file name, each with the content type its processed content
 * gets.
 */
public enum SupportedManifest {
  MAVEN_POM_MANIFEST("pom.xml", ItemContentType.MAVEN_POM),
  GRADLE_BUILD_MANIFEST("build.gradle", ItemContentType.GRADLE_BUILD),
  BOM_XML_MANIFEST("bom.xml", ItemContentType.BOM_XML),
  CONAN_PY_MANIFEST("conanfile.py", ItemContentType.CONAN),
  CONAN_INFO_TXT_MANIFEST("conaninfo.txt", ItemContentType.CONAN),
  CONAN_FILE_TXT_MANIFEST("conanfile.txt", ItemContentType.CONAN),
  JAVASCRIPT_PACKAGE_JSON_MANIFEST("package.json", ItemContentType.JAVASCRIPT_PACKAGE_JSON),
  BOWER_MANIFEST("bower.json", ItemContentType.BOWER),
  NPM_SHRINKWRAP_MANIFEST("npm-shrinkwrap.json", ItemContentType.NPM_SHRINKWRAP),
  NPM_PACKAGE_LOCK_MANIFEST("package-lock.json", ItemContentType.NPM_PACKAGE_LOCK),
  PNPM_LOCK_MANIFEST("pnpm-lock.yaml", ItemContentType.PNPM_LOCK),
  YARN_LOCK_MANIFEST("yarn.lock", ItemContentType.YARN_LOCK),
  CONDA_MANIFEST("conda-packages.txt", ItemContentType.CONDA),
  COCOA_PODS_MANIFEST("Podfile.lock", ItemContentType.COCOA_PODS),
  GO_LOCK_MANIFEST("Gopkg.lock", ItemContentType.GO_LOCK),
  GO_MODULE_MANIFEST("go.sum", ItemContentType.GO_MODULE),
  GO_LIST_MANIFEST("go.list", ItemContentType.GO_LIST),
  PHP_COMPOSER_MANIFEST("composer.lock", ItemContentType.PHP_COMPOSER),
  PUB_MANIFEST("pubspec.yaml", ItemContentType.PUB),
  PUB_LOCK_MANIFEST("pubspec.lock", ItemContentType.PUB_LOCK),
  PYTHON_REQUIREMENTS_MANIFEST("requirements.txt", ItemContentType.PYTHON_REQUIREMENTS),
  PYTHON_PIPFILE_LOCK_MANIFEST("Pipfile.lock", ItemContentType.PYTHON_PIPFILE_LOCK),
  POETRY_LOCK_MANIFEST("poetry.lock", ItemContentType.POETRY_LOCK),
  CARGO_MANIFEST("Cargo.lock", ItemContentType.CARGO),
  RUBY_GEMS_MANIFEST("Gemfile.lock", ItemContentType.RUBY_GEMS),
  /**
   * Generic names like DESCRIPTION, status and installed match any file of exactly that name,
   * wherever it sits.
   */
  CRAN_PACKAGES_MANIFEST("DESCRIPTION", ItemContentType.CRAN_PACKAGES),
  DEBIAN_MANIFEST("status", ItemContentType.DEBIAN),
  /**
   * A file named yum-packages.txt gets YUM_PACKAGES, the rpm list read line by line.
   */
  YUM_PACKAGES_MANIFEST("yum-packages.txt", ItemContentType.YUM_PACKAGES),
  ALPINE_MANIFEST("installed", ItemContentType.ALPINE),
  NUGET_PACKAGES_CONFIG_MANIFEST("packages.config", ItemContentType.NUGET_PACKAGES_CONFIG),
  CLAIRE_SCANNER_OUTPUT_MANIFEST("clair-scanner-output.json", ItemContentType.CLAIRE_SCANNER_OUTPUT),
  DRUPAL_MANIFEST("drupal-modules.txt", ItemContentType.DRUPAL),
  SWIFT_PACKAGE_MANIFEST("Package.resolved", ItemContentType.SWIFT_PACKAGE);

  private final String filename;

  private final ItemContentType itemContentType;

  SupportedManifest(final String filename, final ItemContentType itemContentType) {
    this.filename = filename;
    this.itemContentType = itemContentType;
  }

  public String getFilename() {
    return filename;
  }

  public ItemContentType getItemContentType() {
    return itemContentType;
  }

  /**
   * The manifest whose file name is exactly the given name, or null.
   */
  public static SupportedManifest fromFilename(final String filename) {
    // A linear scan over the values in declaration order; a null name matches nothing because
    // equals is called on the stored name, e.g. "package.json" gives
    // JAVASCRIPT_PACKAGE_JSON_MANIFEST and "Package.json" gives null.
    return Arrays.stream(values()).filter(m -> m.filename.equals(filename)).findFirst().orElse(null);
  }
}
