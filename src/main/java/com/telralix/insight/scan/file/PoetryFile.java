/*
 * Builds the set of Poetry packages to report from a poetry.lock file, narrowed when possible to
 * what pyproject.toml in the same folder makes reachable in production. The constructor first
 * fills resolvedProductionDependencies by walking from pyproject's direct dependencies through the
 * lock file's dependency tables. It then reads each lock [[package]] into poetryMapPackages keyed
 * by purl and records the dependencies each one declares in poetryDependenciesMapPackages along
 * with their parent purls. Last, metadata.files entries are parsed as artifact file names to give
 * packages and dependencies a qualifier and extension and to attach dependencies to their parents,
 * so both maps must be filled before that pass. getPoetryPackages then exposes the collected
 * top-level entries.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.telralix.insight.scan.manifest.PoetryPackage;
import com.telralix.insight.scan.model.ItemContentType;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public class PoetryFile {

  /**
   * Splits an artifact file name into name, version, optional build tag, optional qualifier and
   * extension. The name ends at the first hyphen that is followed by a digit, so
   * "foo-bar-1.0.tar.gz" gives name foo-bar, version 1.0 and extension tar.gz.
   * "requests-2.31.0-py3-none-any.whl" gives version 2.31.0 with no build tag, because "-p" is not
   * a hyphen followed by a digit. Its qualifier is py3-none-any and its extension whl, since the
   * qualifier backtracks to leave ".whl" for the end anchor.
   */
  private static final Pattern METADATA_PACKAGE_PATTERN = Pattern.compile(
      "^(?<name>.+?)" + // Capture the name (non-greedy match)
          "(?=-\\d)" + // Ensure the next characters are -[number], check for version presence (positive lookahead)
          "-(?<version>\\d+(?:\\.\\d+)*)" + // Capture the version (major.minor.patch)
          "(?<buildTag>-\\d+[\\w]*)?" + // Optionally capture build tag (like -5BUILD)
          "(?:-(?<qualifier>[\\w.-]+(?:-[\\w.-]+)*))?" + // Optionally capture the qualifier if present
          "\\.(?<extension>tar\\.gz|tar\\.bz2|zip|exe|egg|msi|rpm|tgz|dmg|deb|whl)$" // Capture the file extension
  );

  /**
   * Longest file value passed to METADATA_PACKAGE_PATTERN; longer or blank values are skipped
   * before matching, which bounds the work of the backtracking pattern.
   */
  private static final int POETRY_PACKAGE_NAME_CHAR_LIMIT = 1000;

  /**
   * Checks only the first character, which must be a letter, digit or one of _ . ! +, so "2.31.0"
   * passes while ">=2.0", "^1.2" or "*" fail and that dependency is dropped.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("^([A-Za-z0-9_.!+])");

  private static final String DEV_CATEGORY = "dev";  // Development dependencies used for testing, shouldn't be reported.

  private final Logger log = LoggerFactory.getLogger(PoetryFile.class);
  /**
   * Selected lock packages keyed by canonical purl; each set holds one entry per artifact variant
   * (qualifier and extension), and only purls in here can act as parents of dependencies.
   */
  private final Map<String, Set<PoetryPackage>> poetryMapPackages = new HashMap<>();
  /**
   * Dependencies declared inside selected lock packages, keyed by purl; the first instance seen
   * for a purl is kept and collects every parent purl that declares it.
   */
  private final Map<String, PoetryPackage> poetryDependenciesMapPackages = new HashMap<>();
  /**
   * Lower-cased names reachable from pyproject.toml's direct dependencies; while empty,
   * createPoetryPackages falls back to the lock file's category and groups fields.
   */
  private final Set<String> resolvedProductionDependencies = new HashSet<>();

  /**
   * Takes the leading run of letters, digits, dots, underscores and hyphens after optional spaces,
   * so "requests>=2.0" yields requests and "Django[bcrypt]" yields Django.
   */
  private static final Pattern PEP_508_NAME_PATTERN = Pattern.compile(
      "^\\s*([A-Za-z0-9._-]+)");

  /**
   * Throws IOException only when the lock file can't be read; failures reading pyproject.toml are
   * logged and not rethrown.
   */
  public static PoetryFile fromFileContents(final TFile file) throws IOException {
    return new PoetryFile(file);
  }

  private PoetryFile(final TFile file) throws IOException {
    String folder = file.getParent();
    // Without a parent folder or a pyproject.toml beside the lock file, the resolved set stays
    // empty and package selection uses category and groups instead.
    if (folder != null) {
      TFile pyprojectToml = new TFile(folder, "pyproject.toml");
      if (pyprojectToml.isFile()) {
        // An IOException while reading either file is logged inside and leaves the set empty,
        // which the next check treats the same as having no production dependencies.
        resolveProductionDependencies(file, pyprojectToml);
        if (resolvedProductionDependencies.isEmpty()) {
          // No production dependencies could be resolved from pyproject.toml, nothing is reported
          return;
        }
      }
    }

    // The lock file is read again here, separately from resolveProductionDependencies; the parse
    // result's error list is not inspected, and only its tables are read.
    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      TomlParseResult parseResult = Toml.parse(reader);
      // Must run before the metadata loop, which looks up packages and dependencies by purl in the
      // maps filled here.
      createPoetryPackages(parseResult);
      if (!poetryMapPackages.isEmpty()) {
        // Processing the Package metadata section, this will be only executed if the previous sections were processed successfully
        TomlTable metadata = parseResult.getTableOrEmpty("metadata");
        TomlTable files = metadata.getTableOrEmpty("files");
        // Keys are not compared with package names; each file is matched through the purl rebuilt
        // from its own file name.
        for (String packageName : files.dottedKeySet()) {
          TomlArray packageFiles = files.getArrayOrEmpty(packageName);
          for (int i = 0; i < packageFiles.size(); i++) {
            // getString gives null for a table without "file", and
            // processPoetryPackageFromMetadata discards blank values.
            String fileValue = packageFiles.getTable(i).getString("file");
            processPoetryPackageFromMetadata(fileValue);
          }
        }
      }
    }
  }

  private void createPoetryPackages(final TomlParseResult parseResult) {
    TomlArray packages = parseResult.getArrayOrEmpty("package");

    for (int i = 0; i < packages.size(); i++) {
      TomlTable packageCoordinates = packages.getTable(i);
      String name = packageCoordinates.getString("name");
      String version = packageCoordinates.getString("version");
      String category = packageCoordinates.getString("category");
      TomlArray groups = packageCoordinates.getArray("groups");

      // The resolved set holds lower-cased names, so the name is lower-cased before the lookup.
      boolean resolvedFromPoetryToml = !resolvedProductionDependencies.isEmpty()
          && resolvedProductionDependencies.contains(StringUtils.lowerCase(name, Locale.ROOT));
      // Only consulted when no production set was resolved; a package with no category field fails
      // this test and can be kept only through groups.
      boolean categoryNotDev = resolvedProductionDependencies.isEmpty()
          && StringUtils.isNoneBlank(name, version)
          && category != null
          && !DEV_CATEGORY.equals(category);
      // Covers lock files that list groups instead of a category: groups ["main", "dev"] keeps the
      // package, while ["dev"] alone does not.
      boolean groupMain = resolvedProductionDependencies.isEmpty()
          && StringUtils.isNoneBlank(name, version)
          && groups != null
          && groups.toList().contains("main");

      // With a resolved set, only the first flag can be true, so category and groups are ignored
      // entirely.
      if (resolvedFromPoetryToml || categoryNotDev || groupMain) {
        PoetryPackage poetryPackage = new PoetryPackage(name, version);

        String purl = getPurl(name, version);
        // A package whose purl can't be built is dropped along with its dependencies, which would
        // otherwise have no parent key.
        if(purl != null) {
          addPackageToMap(poetryPackage, poetryMapPackages, purl);
          TomlTable dependencies = packageCoordinates.getTableOrEmpty("dependencies");
          createPoetryPackageDependencies(dependencies, purl);
        }
      }
    }
  }

  /**
   * Every distinct version string found for a dependency name creates or updates its own
   * dependency entry under parentPurl.
   */
  private void createPoetryPackageDependencies(final TomlTable dependencies, final String parentPurl) {
    for (Map.Entry<String, Object> entry : dependencies.toMap().entrySet()) {
      for (String version : getVersions(entry.getValue())) {
        poetryPackageFromString(entry.getKey(), version, parentPurl);
      }
    }
  }

  /**
   * Flattens a dependency value into version strings. "^2.0" gives {^2.0}, a table with version
   * "1.0" gives {1.0}, and an array recurses into each element. A table without a version
   * contributes null, which later fails the blank check, and any other value type gives an empty
   * set.
   */
  private Set<String> getVersions(final Object value) {
    Set<String> versions = new HashSet<>();
    if (value instanceof String) {
      versions.add((String) value);
    } else if (value instanceof TomlTable) {
      versions.add(((TomlTable) value).getString("version"));
    } else if (value instanceof TomlArray) {
      TomlArray array = (TomlArray) value;
      for (int i = 0; i < array.size(); i++) {
        versions.addAll(getVersions(array.get(i)));
      }
    } else {
      log.debug("Unrecognized dependency entry value " + value + ".");
    }
    return versions;
  }

  private void poetryPackageFromString(final String name, final String version, final String parentPurl) {
    if (StringUtils.isNoneBlank(version)) {
      Matcher matcher = VERSION_PATTERN.matcher(version);
      // Checking if the version is defined using the constraint and is not coming from a git repository or local file.
      if (matcher.find()) {
        // The dependency keeps the raw constraint text as its version, so its purl matches a
        // metadata file only when the file's version is exactly that string.
        PoetryPackage dependencyPackage = new PoetryPackage(name, version);
        addDependencyToMap(dependencyPackage, parentPurl);
      }
    }
  }

  private void addDependencyToMap(final PoetryPackage dependencyPackage, final String parentPurl) {
    String purl = getPurl(dependencyPackage.getName(), dependencyPackage.getVersion());
    if (purl != null) {
      // computeIfAbsent keeps the first instance, so later declarations with the same name and
      // version only add their parent purl, and the parent set gathers every package requiring
      // that exact constraint.
      PoetryPackage poetryPackage = poetryDependenciesMapPackages.computeIfAbsent(purl, k -> dependencyPackage);
      poetryPackage.getParentsPurl().add(parentPurl);
    }
  }

  private void processPoetryPackageFromMetadata(final String fileValue) {
    // Check if the file name length exceeds the limit
    if (StringUtils.isBlank(fileValue) || fileValue.length()>POETRY_PACKAGE_NAME_CHAR_LIMIT) {
      return;
    }

    Matcher matcher = METADATA_PACKAGE_PATTERN.matcher(fileValue);
    if (matcher.find()) {
      String name = matcher.group("name");
      String version = matcher.group("version");
      // A build tag is folded into the version: "pkg-1.0-2.tar.gz" gives version 1.0-2, which must
      // match a lock version written the same way.
      if (StringUtils.isNotBlank(matcher.group("buildTag"))) {
        version += matcher.group("buildTag");
      }
      String qualifier = matcher.group("qualifier");
      String extension = matcher.group("extension");

      // Both lookups below use this purl, so a file only affects entries whose name and version
      // canonicalize to the same string.
      String purl = getPurl(name, version);
      if (purl != null) {
        // Process packages
        Set<PoetryPackage> poetryPackagesByPurl = poetryMapPackages.get(purl);
        // Files for packages that weren't selected have no entry here and leave the package map
        // untouched.
        if (poetryPackagesByPurl != null) {
          handlePackageMetadata(name, version, qualifier, extension, poetryPackagesByPurl);
        }

        PoetryPackage dependencyPackage = poetryDependenciesMapPackages.get(purl);
        // Checked independently of the package map, because the same purl can be both a selected
        // package and a dependency of another one.
        handleDependencyMetadata(name, version, qualifier, extension, dependencyPackage);
      }
    }
  }

  /**
   * The first file for a package fills in its bare entry, and each later file with a different
   * qualifier or extension adds a new variant. For example, requests-2.31.0-py3-none-any.whl
   * followed by requests-2.31.0.tar.gz: the wheel sets qualifier py3-none-any and extension whl on
   * the existing entry. The sdist then finds no bare entry left and has a null qualifier, so it
   * adds a new variant with no qualifier and extension tar.gz.
   */
  private void handlePackageMetadata(final String name, final String version, final String qualifier, final String extension, final Set<PoetryPackage> poetryPackagesByPurl) {
    PoetryPackage packageByQualifierAndExtension = findPackageByQualifierAndExtension(poetryPackagesByPurl, qualifier, extension);
    // A variant with the same qualifier and extension is already recorded, so this file adds
    // nothing.
    if (packageByQualifierAndExtension != null) {
      // Do nothing
    } else {
      PoetryPackage packageByEmptyQualifierAndExtension = findPackageByEmptyQualifierAndExtension(poetryPackagesByPurl);
      if (packageByEmptyQualifierAndExtension != null) {
        // Assign values to the existing package without qualifier and extension
        packageByEmptyQualifierAndExtension.setQualifier(qualifier);
        packageByEmptyQualifierAndExtension.setExtension(extension);
      } else {
        // If none of the above, create a new package with the given qualifier and extension
        PoetryPackage poetryPackage = new PoetryPackage(name, version, qualifier, extension);
        poetryPackagesByPurl.add(poetryPackage);
      }
    }
  }

  /**
   * Each matching file attaches one entry to every parent. The first file reuses the stored
   * dependency after filling in its qualifier and extension, and later files attach new instances
   * carrying their own. A dependency with no file listed in metadata is never attached to any
   * parent.
   */
  private void handleDependencyMetadata(final String name, final String version, final String qualifier, final String extension, final PoetryPackage dependencyPackage) {
    if (dependencyPackage != null) {
      if (StringUtils.isAllBlank(dependencyPackage.getQualifier(), dependencyPackage.getExtension())) {
        // Assign values to the existing dependency without qualifier and extension
        dependencyPackage.setQualifier(qualifier);
        dependencyPackage.setExtension(extension);
        addDependenciesToParent(dependencyPackage.getParentsPurl(), dependencyPackage);
      } else {
        // If none of the above, create a new dependency with the given qualifier and extension
        addDependenciesToParent(dependencyPackage.getParentsPurl(), new PoetryPackage(name, version, qualifier, extension));
      }
    }
  }

  private void addDependenciesToParent(final Set<String> parentsPurl, final PoetryPackage poetryPackage) {
    parentsPurl.forEach(parentPurl -> {
      // Parent purls are recorded only after the parent was put into poetryMapPackages, so this
      // lookup finds a set; the dependency goes to every variant present at this moment.
      Set<PoetryPackage> parentPackages = poetryMapPackages.get(parentPurl);
      parentPackages.forEach(parentPackage -> parentPackage.getPoetryPackages().add(poetryPackage));
    });
  }

  private void addPackageToMap(final PoetryPackage poetryPackage, final Map<String, Set<PoetryPackage>> map, final String purl) {
    // Creates the set the first time a purl is seen; later packages with the same purl join the
    // existing set.
    Set<PoetryPackage> poetryPackages = map.getOrDefault(purl, new HashSet<>());
    poetryPackages.add(poetryPackage);
    map.put(purl, poetryPackages);
  }

  /**
   * A null qualifier or extension never matches, so files without a qualifier, such as source
   * archives, always go on to the bare-entry or new-variant path.
   */
  private PoetryPackage findPackageByQualifierAndExtension(final Set<PoetryPackage> poetryPackages, final String qualifier, final String extension) {
    return poetryPackages.stream()
        .filter(poetryPackage ->
            qualifier != null && qualifier.equals(poetryPackage.getQualifier()) &&
                extension != null && extension.equals(poetryPackage.getExtension()))
        .findFirst()
        .orElse(null);
  }

  /**
   * An entry whose qualifier and extension are both blank has not yet been given any file
   * metadata.
   */
  private PoetryPackage findPackageByEmptyQualifierAndExtension(final Collection<PoetryPackage> poetryPackages) {
    return poetryPackages.stream()
        .filter(poetryPackage -> StringUtils.isAllBlank(poetryPackage.getQualifier(), poetryPackage.getExtension()))
        .findFirst()
        .orElse(null);
  }

  /**
   * The type comes from ItemContentType.POETRY_LOCK.format, and the canonical string is the key
   * used in both maps. Invalid coordinates are logged at debug level and give null, which every
   * caller treats as a reason to skip.
   */
  private String getPurl(final String name, final String version) {
    try {
      return PackageURLBuilder.aPackageURL()
          .withType(ItemContentType.POETRY_LOCK.format)
          .withName(name)
          .withVersion(version)
          .build()
          .canonicalize();
    }
    catch (MalformedPackageURLException e) {
      log.debug("Error creating purl for name {} and version {}", name, version, e);
      return null;
    }
  }

  /**
   * Returns a new set holding every variant of every purl; dependencies are reachable only through
   * each package's getPoetryPackages, not directly.
   */
  public Set<PoetryPackage> getPoetryPackages() {
    return poetryMapPackages.values().stream()
        .flatMap(Set::stream)
        .collect(Collectors.toSet());
  }

  // Helper method to parse PEP 508 dependency strings
  private String parsePep508Name(final String spec) {
    // Gives null when the first non-space character isn't a name character, for example "[extra]".
    Matcher matcher = PEP_508_NAME_PATTERN.matcher(spec);
    if (matcher.find()) {
      return matcher.group(1);
    }
    return null;
  }

  /**
   * The roots are the keys of tool.poetry.dependencies plus the PEP 508 names in
   * project.dependencies, and the lock file's dependency keys are followed from each root. An
   * IOException from either file is logged and leaves the resolved set empty, discarding any roots
   * already read.
   */
  private void resolveProductionDependencies(TFile lockFile, File tomlFile) {
    try {
      // Parse pyproject.toml for direct dependencies
      Set<String> productionDirectDependencies;
      try (Reader reader = new InputStreamReader(new TFileInputStream(tomlFile), StandardCharsets.UTF_8)) {
        TomlParseResult parseResult = Toml.parse(reader);
        TomlTable toolPoetryDependencies = parseResult.getTableOrEmpty("tool.poetry.dependencies");
        // Keys keep the case they were written in; lower-casing happens in
        // resolveDependenciesRecursively.
        productionDirectDependencies = new HashSet<>(toolPoetryDependencies.keySet());

        // Also check project.dependencies (PEP 621)
        TomlTable projectTable = parseResult.getTableOrEmpty("project");
        TomlArray dependenciesArray = projectTable.getArrayOrEmpty("dependencies");
        for (int i = 0; i < dependenciesArray.size(); i++) {
          String dependency = dependenciesArray.getString(i);
          if (dependency != null && !dependency.isEmpty()) {
            String dependencyName = parsePep508Name(dependency);
            if (dependencyName != null) {
              productionDirectDependencies.add(dependencyName);
            }
          }
        }
      }
      // Remove python dependency
      productionDirectDependencies.remove("python");

      // Only the exact key "python" was removed, so a project listing nothing else stops here with
      // an empty set and the constructor reports nothing.
      if (productionDirectDependencies.isEmpty()) {
        return;
      }

      // Parse poetry.lock to map package dependencies
      Map<String, Set<String>> packageDependencyMap = new HashMap<>();
      try (Reader reader = new InputStreamReader(new TFileInputStream(lockFile), StandardCharsets.UTF_8)) {
        TomlParseResult parseResult = Toml.parse(reader);
        TomlArray packages = parseResult.getArrayOrEmpty("package");
        for (int i = 0; i < packages.size(); i++) {
          TomlTable packageCoordinates = packages.getTable(i);
          String packageName = packageCoordinates.getString("name");
          TomlTable dependenciesTable = packageCoordinates.getTableOrEmpty("dependencies");
          Set<String> dependencies = dependenciesTable.keySet();
          // Names are lower-cased for lookup but dependency keys are stored as written; a later
          // package with the same lower-cased name replaces the earlier entry's set.
          packageDependencyMap.put(packageName.toLowerCase(Locale.ROOT), dependencies);
        }
      }

      // Resolve production dependencies recursively
      Set<String> productionDependencies = new HashSet<>();
      for (String dependency : productionDirectDependencies) {
        // The shared set doubles as the visited set, so a root already reached from another root
        // is not walked twice.
        resolveDependenciesRecursively(packageDependencyMap, dependency, productionDependencies);
      }
      // Filled only after both files were read, so a read failure leaves
      // resolvedProductionDependencies empty.
      resolvedProductionDependencies.addAll(productionDependencies);
    } catch (IOException e) {
      log.warn("Failed to resolve dependencies from pyproject.toml", e);
    }
  }

  /**
   * Depth-first walk that adds the lower-cased name, then recurses into each lock dependency not
   * yet in the set, which stops cycles. A name missing from the lock is still added but has no
   * children. For example, root Flask with lock entries flask -> {Werkzeug, click} and click ->
   * {colorama} yields {flask, werkzeug, click, colorama}.
   */
  private void resolveDependenciesRecursively(final Map<String, Set<String>> packageDependencyMap,
                                             final String packageName,
                                             final Set<String> productionDependencies) {
    productionDependencies.add(packageName.toLowerCase(Locale.ROOT));
    Set<String> dependencies = packageDependencyMap.get(packageName.toLowerCase(Locale.ROOT));
    if (dependencies == null) {
      return;
    }
    for (String dependency : dependencies) {
      if (!productionDependencies.contains(dependency.toLowerCase(Locale.ROOT))) {
        resolveDependenciesRecursively(packageDependencyMap, dependency, productionDependencies);
      }
    }
  }
}
