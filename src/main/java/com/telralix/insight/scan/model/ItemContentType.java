package com.telralix.insight.scan.model;

/**
 * What the content of a scan item is. {@link #format} is the package-URL type of the components
 * the content lists, or null where the content is not one ecosystem's.
 */
public enum ItemContentType {
  MAVEN_POM("maven"),
  /**
   * Gradle builds list Maven coordinates, hence the maven type.
   */
  GRADLE_BUILD("maven"),
  BOM_XML(null),
  CONAN("conan"),
  /**
   * Several lock formats share "npm", so the format alone does not tell them apart.
   */
  JAVASCRIPT_PACKAGE_JSON("npm"),
  BOWER("bower"),
  NPM_SHRINKWRAP("npm"),
  NPM_PACKAGE_LOCK("npm"),
  PNPM_LOCK("npm"),
  YARN_LOCK("npm"),
  CONDA("conda"),
  CONDA_EXPLICIT_FILE("conda"),
  COCOA_PODS("cocoapods"),
  GO_LOCK("golang"),
  GO_MODULE("golang"),
  GO_LIST("golang"),
  PHP_COMPOSER("composer"),
  PUB("pub"),
  PUB_LOCK("pub"),
  PYTHON_REQUIREMENTS("pypi"),
  PYTHON_PIPFILE_LOCK("pypi"),
  POETRY_LOCK("pypi"),
  CARGO("cargo"),
  RUBY_GEMS("gem"),
  CRAN_PACKAGES("cran"),
  DEBIAN("deb"),
  YUM_PACKAGES("rpm"),
  ALPINE("apk"),
  NUGET_PACKAGES_CONFIG("nuget"),
  NUGET_CSPROJ_FILE("nuget"),
  /**
   * Ecosystem-neutral types keep a null format.
   */
  CLAIRE_SCANNER_OUTPUT(null),
  DRUPAL("drupal"),
  SWIFT_PACKAGE("swift"),
  TERRAFORM_PLAN_JSON(null),
  CONTAINER_URI(null),
  SPDX(null),
  SBOM(null),
  AI_INDEX_FILE("huggingface");

  /**
   * Null for the neutral types; check before use.
   */
  public final String format;

  ItemContentType(final String format) {
    this.format = format;
  }
}
