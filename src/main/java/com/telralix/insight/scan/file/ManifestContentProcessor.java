package com.telralix.insight.scan.file;

import com.telralix.data.commons.ai.utils.AiModelUtils;
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.SupportedManifest;

import de.schlichtherle.truezip.file.TFile;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

public class ManifestContentProcessor {

  /**
   * A lockfile is skipped when any element of its path has exactly this name, so lockfiles inside
   * installed package folders are not read.
   */
  private final static String NODE_MODULES_FILENAME = "node_modules";
  private final static String BOWER_COMPONENTS_FILENAME = "bower_components";

  private final Logger log;
  private final Config config;
  /**
   * The anonymizer and digester are used here only to build the FileScanner that runs module scan
   * requests.
   */
  public final Anonymizer anonymizer;
  public final Digester digester;

  public ManifestContentProcessor(final Config config,
                                  final Anonymizer anonymizer,
                                  final Digester digester,
                                  final Logger log) {
    this.config = config;
    this.anonymizer = anonymizer;
    this.digester = digester;
    this.log = log;
  }

  /**
   * Sets the appropriate content type and content on the scan item depending on the supported manifest.
   *
   * @param item      scan item
   * @param file      {@link TFile}
   * @param visitor   file visitor
   */
  protected void setScanItemContent(
      final ScanItem item, final TFile file, final FileVisitor visitor) {

    // A null result means the name is not a supported manifest, and the file is sent to the path-
    // and name-based checks below instead.
    final SupportedManifest supportedManifest =
        SupportedManifest.fromFilename(file.getName());

    if (null == supportedManifest) {

      // check if it is a sbom file with embedded content
      if (isSbomFile(file) && ThirdPartyUtils.isSbomContent(file)) {
        parseAndValidateCycloneDx(item, file, visitor);
      }
      else if(isSpdxFile(file)){
        parseAndValidateSpdx(item, file, visitor);
      }
      // maybe it is a terraform plan file
      else if (isTerraformPlanFile(file)) {
        // A Terraform plan is only read when the licensed feature set exists and contains
        // "infrastructure-as-code-pack". Otherwise the item gets no content.
        Set<String> licensedFeatures = visitor.getScanSession().getLicensedFeatures();
        if (licensedFeatures != null && licensedFeatures.contains("infrastructure-as-code-pack")) {
          // process the content of the terraform plan
          String content = new FileScannerResultProcessor(visitor.log).process(file);
          setItemContent(item, content, ItemContentType.TERRAFORM_PLAN_JSON);
          // The SHA-1 is taken from the processed string, not from the raw bytes of the file.
          item.setSha1(DigestUtils.sha1Hex(content));
          visitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
        }
      }
      else if (isNeuVectorContainerFile(file)) {
        log.debug("Container file {} is being processed.", file.getPath());
        // Container entries are matched by a "container:" path prefix and resolved by the visitor.
        // A null result leaves the item unchanged.
        String content = visitor.processContainerFile(file);
        if (content != null) {
          log.debug("Content received for processed container file: {}.", file.getPath());
          setItemContent(item, content, ItemContentType.CONTAINER_URI);
          item.setSha1(DigestUtils.sha1Hex(content));
          visitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
        }
        else {
          log.debug("Container file processing returned no content.");
        }
      }
      else if (isAiIndexFileWithContent(file)) {
        parseAndValidateAiIndexFile(item,file, visitor);
      }

      // This check is outside the else-if chain, so it runs after whichever branch above ran. A
      // non-blank result replaces any content that branch stored.
      if(isCsProjFile(file)) {
        String content = new NugetCsProjFileProcessor(visitor).process(file);
        setItemContent(item, content, ItemContentType.NUGET_CSPROJ_FILE);
      }
      // Returning here skips scanModules, so a file on this path never starts a module scan.
      return;
    }

    // Content starts as an empty string. A case that skips processing, such as Bower being
    // disabled or a lockfile under node_modules, ends blank, and setItemContent stores nothing.
    String content = "";
    // Each case keeps the manifest's own content type, except Conda, which may change it.
    ItemContentType itemContentType = supportedManifest.getItemContentType();
    ModuleScanRequest moduleScanRequest = null;

    switch (supportedManifest) {

      case MAVEN_POM_MANIFEST:
        content = new MavenPomProcessor(visitor).process(file);
        break;

      case GRADLE_BUILD_MANIFEST:
        content = new GradleBuildProcessor(visitor).process(file);
        break;

      case BOM_XML_MANIFEST:
        content = new FileScannerResultProcessor(visitor.log).process(file);
        visitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
        break;

      case CONAN_PY_MANIFEST:
        content = new ConanFileProcessor(visitor, new ConanFilePyReader()).process(file);
        break;

      // conaninfo.txt and conanfile.txt are both read with the text reader. The Python form uses
      // ConanFilePyReader.
      case CONAN_INFO_TXT_MANIFEST:
        // fall-through

      case CONAN_FILE_TXT_MANIFEST:
        content = new ConanFileProcessor(visitor, new ConanFileTxtReader()).process(file);
        break;

      case JAVASCRIPT_PACKAGE_JSON_MANIFEST:
        content = new JavascriptPackageJsonProcessor().process(file);
        break;

      case BOWER_MANIFEST:
        // With Bower scanning disabled, content stays empty and the item is left without content.
        if(this.config.bowerScanningEnabled == true){
          content = new BowerProcessor(visitor).process(file);
        }

        break;

      case NPM_SHRINKWRAP_MANIFEST:
        // fall-through

      case NPM_PACKAGE_LOCK_MANIFEST:
        // package-lock.json is skipped when npm-shrinkwrap.json sits in the same folder, so the
        // same dependencies are not read twice. Both npm lockfiles are also skipped under
        // node_modules or bower_components.
        if (notADuplicateManifest(file) && notInModulesDir(NODE_MODULES_FILENAME, file) && notInModulesDir(BOWER_COMPONENTS_FILENAME, file)) {
          ManifestProcessResult manifestResult = new NpmPackageLockProcessor(visitor, new NpmManifestFileReader() {}).process(file);
          content = manifestResult.content;
          moduleScanRequest = manifestResult.moduleScanRequest;
        }
        break;
      case PNPM_LOCK_MANIFEST:
        if (notInModulesDir(NODE_MODULES_FILENAME, file) && notInModulesDir(BOWER_COMPONENTS_FILENAME, file)) {
          ManifestProcessResult manifestResult = new NpmPackageLockProcessor(visitor, new PnpmLockFileReader()).process(file);
          content = manifestResult.content;
          moduleScanRequest = manifestResult.moduleScanRequest;
        }
        break;
      case YARN_LOCK_MANIFEST:
        if (notInModulesDir(NODE_MODULES_FILENAME, file) && notInModulesDir(BOWER_COMPONENTS_FILENAME, file)) {
          // The yarn reader is chosen per file by the factory.
          ManifestProcessResult manifestResult = new NpmPackageLockProcessor(visitor, YarnReaderFactory.getInstance(file)).process(file);
          content = manifestResult.content;
          moduleScanRequest = manifestResult.moduleScanRequest;
        }
        break;

      case CONDA_MANIFEST:
        Pair<Boolean, String> condaResult = new CondaProcessor(visitor).process(file);
        // A true left value marks an explicit Conda file and switches the type to
        // CONDA_EXPLICIT_FILE. Otherwise the type stays the manifest's default.
        itemContentType = condaResult.getLeft() ? ItemContentType.CONDA_EXPLICIT_FILE : SupportedManifest.CONDA_MANIFEST.getItemContentType();
        content = condaResult.getRight();
        break;

      case COCOA_PODS_MANIFEST:
        content = new CocoaPodsProcessor(visitor).process(file);
        break;

      case GO_LOCK_MANIFEST:
        content = new GoModuleProcessor(visitor, new GoLockFileReader()).process(file);
        break;

      case PHP_COMPOSER_MANIFEST:
        content = new PhpComposerProcessor(visitor).process(file);
        break;

      case PUB_MANIFEST:
        content = new PubSpecProcessor(visitor).process(file);
        break;

      case PUB_LOCK_MANIFEST:
        content = new PubSpecLockProcessor(visitor).process(file);
        break;
        
      // go.mod and go list output share GoModuleFileReader, while the Go lock case uses
      // GoLockFileReader.
      case GO_MODULE_MANIFEST:
        // fall-through
        
      case GO_LIST_MANIFEST:
        content = new GoModuleProcessor(visitor, new GoModuleFileReader()).process(file);
        break;

      case PYTHON_REQUIREMENTS_MANIFEST:
        content = new PythonRequirementsProcessor(visitor).process(file);
        break;

      case CARGO_MANIFEST:
        // Cargo, like the npm, pnpm and yarn lockfiles, can return a module scan request alongside
        // its content.
        ManifestProcessResult manifestResultCargo =
            new CargoProcessor(visitor).process(file);
        content = manifestResultCargo.content;
        moduleScanRequest = manifestResultCargo.moduleScanRequest;
        break;

      case RUBY_GEMS_MANIFEST:
        content = new RubyGemsProcessor(visitor).process(file);
        break;

      case CRAN_PACKAGES_MANIFEST:
        content = new CranPackageProcessor(visitor).process(file);
        break;

      case DEBIAN_MANIFEST:
        content = new DebianProcessor(visitor).process(file);
        break;

      case YUM_PACKAGES_MANIFEST:
        content = new YumPackageProcessor(visitor).process(file);
        break;

      case ALPINE_MANIFEST:
        content = new AlpineProcessor(visitor).process(file);
        break;

      case NUGET_PACKAGES_CONFIG_MANIFEST:
        content = new NugetPackagesConfigProcessor(visitor).process(file);
        break;

      case CLAIRE_SCANNER_OUTPUT_MANIFEST:
        content = new ClairScannerResultProcessor(visitor).process(file);
        visitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
        break;

      case DRUPAL_MANIFEST:
        content = new DrupalProcessor(visitor).process(file);
        break;

      case SWIFT_PACKAGE_MANIFEST:
        content = new SwiftPackageResolvedProcessor(visitor).process(file);
        break;

      case POETRY_LOCK_MANIFEST:
        content = new PoetryLockProcessor(visitor).process(file);
        break;

      case PYTHON_PIPFILE_LOCK_MANIFEST:
        content = new PipfileLockProcessor(visitor).process(file);
        break;

      // A manifest with no case here keeps empty content, so nothing is stored for it.
      default:
        break;
    }

    // Content is stored before any module scan starts.
    setItemContent(item, content, itemContentType);
    scanModules(moduleScanRequest);
  }

  private void parseAndValidateSpdx(final ScanItem item, final TFile file, final FileVisitor visitor){
    final String spdxData = new FileScannerResultProcessor(visitor.log).process(file);
    final String extension = FilenameUtils.getExtension(file.getPath());
    // Locale.ROOT keeps the upper-casing the same whatever the default locale is.
    final SbomFormat source = SbomFormat.valueOf(extension.toUpperCase(Locale.ROOT));
    final ScanSession scanSession = visitor.getScanSession();

    try {
      // Check whether the scan session considers the SBOM valid.
      if (scanSessionIncludesSkipSbomImportValidationFeature(scanSession)) {
        // Allow the SBOM to be imported without validation.
        ThirdPartyUtils.parseSpdxWithNoValidation(spdxData, source);
      } else {
        // An SbomProcessingException stops the scan as a RuntimeException. An
        // UnsupportedSbomException is only logged and leaves the item without content and the scan
        // unflagged.
        ThirdPartyUtils.parseAndValidateSpdx(spdxData, source);
      }

      // store the spdx data and mark the scan as having third party content
      setItemContent(item, spdxData, ItemContentType.SPDX);
      scanSession.getScan().setHasThirdPartyScanContent(true);
    }
    catch (SbomProcessingException e) {
      throw new RuntimeException(e);
    }
    catch (UnsupportedSbomException e) {
      // We don't fail the scan if the SBOM is invalid, just log it and then ignore it.
      log.warn("{}; file ignored for evaluation", e.getMessage());
    }
  }

  /**
   * Returns true only when the licensed feature set exists and contains
   * "skip-sbom-import-validation". A null set counts as false, and each true result writes an info
   * log line.
   */
  private boolean scanSessionIncludesSkipSbomImportValidationFeature(final ScanSession scanSession) {
    Set<String> licensedFeatures = scanSession.getLicensedFeatures();
    if (licensedFeatures != null && licensedFeatures.contains("skip-sbom-import-validation")) {
      log.info("SBOM validation was skipped due to system property skipSbomImportValidation being enabled.");
      return true;
    }
    return false;
  }

  /**
   * Stores the file's text as AI_INDEX_FILE content with a SHA-1 taken from that text. No parsing
   * or validation happens here, and the scan is not flagged as holding third-party content.
   */
  private void parseAndValidateAiIndexFile(final ScanItem item, final TFile file, final FileVisitor visitor){
    final String huggingFaceData = new FileScannerResultProcessor(visitor.log).process(file);
    setItemContent(item, huggingFaceData, ItemContentType.AI_INDEX_FILE);
    item.setSha1(DigestUtils.sha1Hex(huggingFaceData));
  }

  private void parseAndValidateCycloneDx(final ScanItem item, final TFile file, final FileVisitor visitor){
    final String cycloneDxData = new FileScannerResultProcessor(visitor.log).process(file);
    final String extension = FilenameUtils.getExtension(file.getPath());
    final SbomFormat source = SbomFormat.valueOf(extension.toUpperCase(Locale.ROOT));
    final ScanSession scanSession = visitor.getScanSession();

    try {
      // Check whether the scan session considers the SBOM valid.
      if (scanSessionIncludesSkipSbomImportValidationFeature(scanSession)) {
        // Allow the SBOM to be imported without validation.
        ThirdPartyUtils.parseCycloneDxWithNoValidation(cycloneDxData, source);
      } else {
        ThirdPartyUtils.parseAndValidateCycloneDx(cycloneDxData, source);
      }

      // store the cyclonedx data and mark the scan as having third party content
      setItemContent(item, cycloneDxData, ItemContentType.SBOM);
      scanSession.getScan().setHasThirdPartyScanContent(true);
    }
    catch (SbomProcessingException e) {
      throw new RuntimeException(e);
    }
    catch (UnsupportedSbomException e) {
      // We don't fail the scan if the SBOM is invalid, just log it and then ignore it.
      log.warn("{}; file ignored for evaluation", e.getMessage());
    }
  }

  /**
   * Checks the file's own name first, then each parent up to the root, comparing names exactly and
   * case-sensitively. For /a/node_modules/x/yarn.lock the check hits node_modules and returns
   * false. It returns true only after getParentFile reaches null.
   */
  private boolean notInModulesDir(String modulesDir, TFile file) {
    TFile currentFile = file;
    while (currentFile != null) {
      if (modulesDir.equals(currentFile.getName())) {
        return false;
      }
      currentFile = currentFile.getParentFile();
    }
    return true;
  }

  /**
   * Returns false only for package-lock.json when npm-shrinkwrap.json exists in the same folder. A
   * shrinkwrap file, or a file with no parent, always passes.
   */
  private boolean notADuplicateManifest(TFile file) {
    boolean isPackageLock = SupportedManifest.NPM_PACKAGE_LOCK_MANIFEST.getFilename().equals(file.getName());
    boolean npmShrinkwrapExists = file.getParent() != null && new TFile(file.getParentFile(),
      SupportedManifest.NPM_SHRINKWRAP_MANIFEST.getFilename()).exists();
    return !npmShrinkwrapExists || !isPackageLock;
  }

  /**
   * A null request means there is nothing to scan. Each request gets a new FileScanner sharing
   * this processor's digester and anonymizer.
   */
  private void scanModules(ModuleScanRequest moduleScanRequest) {
    if (moduleScanRequest != null) {
      FileScanner fileScanner = new FileScanner(digester, anonymizer);
      fileScanner.scan(moduleScanRequest);
    }
  }

  /**
   * Sets the ScanItem content type and content 
   *
   *
   * @param item scan item
   * @param content content of manifest
   * @param itemContentType specific {@link ItemContentType}
   */
  private void setItemContent(ScanItem item, String content, ItemContentType itemContentType) {
    // Whitespace-only text counts as no content. In that case the item keeps whatever content and
    // type it already had.
    if(content != null && !content.trim().isEmpty()){
      item.setContentType(itemContentType);
      item.setContent(content);
    } else {
      log.debug("No content for {} file.", itemContentType.name());
    }
  }

  private boolean isCsProjFile(TFile file) {
    return file.getName().endsWith(".csproj");
  }

  /**
   * Check if a given file matches the sbom file name patterns
   *
   * @param file The file to check
   * @return {@code true} if the file matches sbom file name patterns
   */
  private boolean isSbomFile(TFile file) {
     // The (?i) flag makes both patterns case-insensitive. bom.json, My-App-BOM.XML, app.cdx.json
     // and plain .cdx.xml all match.
     return  file.getName().matches("^(?i)(?:[a-zA-Z0-9][a-zA-Z0-9_.-]*-)?bom\\.(?:xml|json)$") ||
      file.getName().matches("^(?i)(?:[a-zA-Z0-9][a-zA-Z0-9_.-]*)?\\.cdx\\.(?:xml|json)$");
  }

  /**
   * Check if a given file matches the spdx file name pattern
   *
   * @param file The file to check
   * @return {@code true} if the file matches spdx file name patterns
   */
  private boolean isSpdxFile(TFile file) {
    return file.getName().endsWith("spdx.xml") ||
          file.getName().endsWith("spdx.json");
  }

  /**
   * Check if a given file matches the terraform plan file name pattern
   *
   * @param file The file to check
   * @return {@code true} if the file matches terraform plan file name patterns
   */
  private boolean isTerraformPlanFile(TFile file) {
    return file.getName().endsWith(".tfplan");
  }

  private boolean isNeuVectorContainerFile(TFile file) {
    // Tests the full path, not the name, because container entries are identified by the
    // "container:" prefix.
    return file.getPath().startsWith("container:");
  }

  private boolean isAiIndexFileWithContent(TFile file){
    // Whether a name needs its contents read is decided by AiModelUtils from the name alone.
    return AiModelUtils.requiresFileContents(file.getName());
  }
}
