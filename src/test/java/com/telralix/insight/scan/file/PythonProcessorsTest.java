/*
 * Tests the Python processors for requirements.txt, Pipfile.lock, poetry.lock (alone or with
 * pyproject.toml) and conda package lists. Each test packs manifest text through
 * ManifestFiles.zipped into a temporary directory, runs one processor and compares the package
 * URLs read back by ManifestFiles.purls. The conda processor also returns a flag telling explicit
 * specs from plain package lists.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.insight.scan.file.ManifestFiles.purls;
import static com.telralix.insight.scan.file.ManifestFiles.visitor;
import static com.telralix.insight.scan.file.ManifestFiles.zipped;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * requirements.txt, Pipfile.lock, poetry.lock and conda lists; "acme" is proprietary.
 */
class PythonProcessorsTest {
  /**
   * Four packages: requests (main, depending on idna and certifi), idna (main), acme (group main)
   * and pytest (dev). Only requests and idna have [metadata.files] entries, and each expected URL
   * comes from one of those file names, carrying its extension and, for wheels, the tag as
   * qualifier.
   */
  private static final String POETRY_LOCK = "[[package]]\nname = \"requests\"\nversion = \"2.31.0\"\ncategory = \"main\"\n"
      + "[package.dependencies]\nidna = \"3.4\"\ncertifi = \">=2017.4.17\"\n\n"
      + "[[package]]\nname = \"idna\"\nversion = \"3.4\"\ncategory = \"main\"\n\n"
      + "[[package]]\nname = \"acme\"\nversion = \"1.0\"\ngroups = [\"main\"]\n\n"
      + "[[package]]\nname = \"pytest\"\nversion = \"7.4.0\"\ncategory = \"dev\"\n\n[metadata.files]\n"
      + "requests = [{file = \"requests-2.31.0-py3-none-any.whl\", hash = \"sha256:a\"}]\n"
      + "idna = [{file = \"idna-3.4-py3-none-any.whl\", hash = \"sha256:b\"}, {file = \"idna-3.4.tar.gz\", hash = \"sha256:c\"}]\n";

  /**
   * URL for the idna source archive, whose extension is the two-part tar.gz.
   */
  private static final String IDNA_TAR = "pkg:pypi/idna@3.4?extension=tar.gz";

  /**
   * URL for the idna wheel; the qualifier py3-none-any is the tag taken from the wheel's file
   * name.
   */
  private static final String IDNA_WHL = "pkg:pypi/idna@3.4?extension=whl&qualifier=py3-none-any";

  @TempDir
  Path dir;

  private final FileVisitor visitor = visitor();

  PythonProcessorsTest() throws Exception {
  }

  @Test
  void requirementsGivePinnedOnes() throws Exception {
    // Only exact pins survive: requests (with its hash on a continuation line) and Django (its
    // name lower-cased, extras and environment marker dropped, === accepted). The >= range, the
    // 1.* wildcard, acme, the -r include and the git URL are left out. The expected list is
    // alphabetical, not in input order.
    String requirements = "# app\nrequests==2.31.0 \\\n    --hash=sha256:abc\nDjango[argon2] === 4.2.1 ; python_version >= \"3.8\"\n"
        + "flask>=2.0\nnumpy==1.*\nacme==1.0\n-r other.txt\ngit+https://github.com/x/y.git#egg=y\n";
    assertEquals(List.of("pkg:pypi/django@4.2.1", "pkg:pypi/requests@2.31.0"), purls(
        new PythonRequirementsProcessor(visitor).process(zipped(dir, visitor, "requirements.txt", requirements))));
  }

  @Test
  void pipfileLockGivesPinnedDefaultPackages() throws Exception {
    // Only the default section counts and the leading == is stripped from the version; the
    // git-only entry, acme and the develop section's pytest are missing from the result.
    String lock = "{\"default\": {\"requests\": {\"version\": \"==2.31.0\"}, \"mylib\": {\"git\": \"https://x/mylib.git\"},"
        + " \"acme\": {\"version\": \"==1.0\"}}, \"develop\": {\"pytest\": {\"version\": \"==7.4.0\"}}}";
    assertEquals(List.of("pkg:pypi/requests@2.31.0"),
        purls(new PipfileLockProcessor(visitor).process(zipped(dir, visitor, "Pipfile.lock", lock))));
    // Truncated JSON makes process throw a RuntimeException instead of returning an empty result.
    TFile broken = zipped(dir, visitor, "Pipfile.lock", "{\"default\": ");
    assertThrows(RuntimeException.class, () -> new PipfileLockProcessor(visitor).process(broken));
  }

  /**
   * pytest (dev) and acme are dropped, certifi has no lock entry, and requests has a single wheel,
   * so the result holds five URLs.
   */
  @Test
  void poetryLockWithoutPyprojectKeepsPackagesOutsideDevWithTheirDependencies() throws Exception {
    // idna twice per file: as a package and as requests' dependency
    assertEquals(List.of(IDNA_TAR, IDNA_TAR, IDNA_WHL, IDNA_WHL, "pkg:pypi/requests@2.31.0?extension=whl&qualifier=py3-none-any"),
        purls(new PoetryLockProcessor(visitor).process(zipped(dir, visitor, "poetry.lock", POETRY_LOCK))));
  }

  @Test
  void poetryLockWithPyprojectKeepsWhatItNeeds() throws Exception {
    // The pyproject names only idna besides python, so the result is idna's two files, each once.
    String pyproject = "[tool.poetry.dependencies]\npython = \"^3.8\"\nidna = \"3.4\"\n";
    assertEquals(List.of(IDNA_TAR, IDNA_WHL), purls(new PoetryLockProcessor(visitor).process(
        zipped(dir, visitor, "poetry.lock", POETRY_LOCK, "pyproject.toml", pyproject))));
    // upper-case names that depend on each other
    String lock = "[[package]]\nname = \"Flask\"\nversion = \"2.3.3\"\n[package.dependencies]\nWerkzeug = \">=2.3.7\"\n\n"
        + "[[package]]\nname = \"Werkzeug\"\nversion = \"2.3.7\"\n[package.dependencies]\nFlask = \"*\"\n";
    // Names are lower-cased in the URLs, and the Flask–Werkzeug cycle still ends with each package
    // listed once; with no [metadata.files] there are no qualifiers.
    assertEquals(List.of("pkg:pypi/flask@2.3.3", "pkg:pypi/werkzeug@2.3.7"), purls(new PoetryLockProcessor(visitor).process(
        zipped(dir, visitor, "poetry.lock", lock, "pyproject.toml", "[tool.poetry.dependencies]\nFlask = \"^2.3\"\n"))));
  }

  @Test
  void condaExplicitSpecAndPackageList() throws Exception {
    // An @EXPLICIT spec of download URLs: the build and the subdir come from the file name and the
    // directory, the #… suffix is dropped, and both .conda and .tar.bz2 files are read, while acme
    // is left out.
    String spec = "# platform: linux-64\n@EXPLICIT\n"
        + "https://repo.anaconda.com/pkgs/main/linux-64/numpy-1.26.4-py311h08b1b3b_0.conda#0a1b\n"
        + "https://repo.anaconda.com/pkgs/main/noarch/python-dateutil-2.8.2-pyhd3eb1b0_0.tar.bz2\n"
        + "https://repo.anaconda.com/pkgs/main/noarch/acme-1.0-0.tar.bz2\n";
    // The left value true marks the input as an explicit spec.
    Pair<Boolean, String> explicit = new CondaProcessor(visitor).process(zipped(dir, visitor, "conda-packages.txt", spec));
    assertEquals(Pair.of(true, List.of("pkg:conda/numpy@1.26.4?build=py311h08b1b3b_0&subdir=linux-64",
        "pkg:conda/python-dateutil@2.8.2?build=pyhd3eb1b0_0&subdir=noarch")), Pair.of(explicit.getLeft(), purls(explicit.getRight())));

    // A plain list accepts both whitespace columns and name=version=build lines; the channel
    // column does not reach the URL, and pip has no build, so its URL has no build qualifier.
    String list = "# Name  Version  Build  Channel\nnumpy  1.26.4  py311h08b1b3b_0  defaults\nopenssl=3.0.13=h7f8727e_0\npip 23.3.1\n";
    Pair<Boolean, String> listed = new CondaProcessor(visitor).process(zipped(dir, visitor, "conda-packages.txt", list));
    // The left value is false here, and no subdir is given because a list does not carry one.
    assertEquals(Pair.of(false, List.of("pkg:conda/numpy@1.26.4?build=py311h08b1b3b_0",
        "pkg:conda/openssl@3.0.13?build=h7f8727e_0", "pkg:conda/pip@23.3.1")), Pair.of(listed.getLeft(), purls(listed.getRight())));
  }
}
