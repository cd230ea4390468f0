/*
 * Runs one scheduled scan of a single component version. It finds the schedule's repository by id
 * and the scan configuration by repository, namespace and name, and it returns early if either is
 * gone or if the version does not pass the last-evaluated-version check. Otherwise it copies the
 * version's matching assets into a fresh temp directory and hands that directory to the analyzer
 * with the configuration's application and stage ids. It then writes the receipt's scan id and the
 * schedule's version back into the configuration and deletes the schedule. Any exception is logged
 * rather than thrown, and a temp directory, once created, is removed on every path.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanSchedule;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanScheduleStore;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanStore;
import com.telralix.nexus.ahc.internal.AssetFinder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Streams.stream;
import static com.telralix.nexus.ahc.internal.AssetEventHandler.isVersionLessThanOrEqualTo;
import static java.lang.Boolean.TRUE;
import static org.apache.commons.lang.StringUtils.isNotBlank;

/**
 * Handles the full workflow for a single repository application scan, including evaluating eligibility, locating assets and uploading
 * them to Insight Brain, and deleting the scan schedule when finished.  Called from a threadpool.
 *
 */
public class RepositoryApplicationScanProcessor
  extends ComponentSupport
  implements Callable<Void>
{

  private final ComponentApplicationScanStore componentApplicationScanStore;

  private final ComponentApplicationScanScheduleStore componentApplicationScanScheduleStore;

  /**
   * The one schedule this processor handles, fixed at construction; its repository id, namespace,
   * name and version drive every lookup, the asset path, the stored version and the final delete.
   */
  private final ComponentApplicationScanSchedule componentApplicationScanSchedule;

  private final RepositoryManager repositoryManager;

  private final AssetFinder assetFinder;

  private final RepositoryApplicationAnalyzer repositoryApplicationAnalyzer;

  public RepositoryApplicationScanProcessor(final ComponentApplicationScanStore componentApplicationScanStore,
                                            final ComponentApplicationScanScheduleStore componentApplicationScanScheduleStore,
                                            final RepositoryManager repositoryManager,
                                            final AssetFinder assetFinder,
                                            final RepositoryApplicationAnalyzer repositoryApplicationAnalyzer,
                                            final ComponentApplicationScanSchedule componentApplicationScanSchedule)
  {
    this.componentApplicationScanStore = checkNotNull(componentApplicationScanStore);
    this.componentApplicationScanScheduleStore = checkNotNull(componentApplicationScanScheduleStore);
    this.componentApplicationScanSchedule = checkNotNull(componentApplicationScanSchedule);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.assetFinder = checkNotNull(assetFinder);
    this.repositoryApplicationAnalyzer = checkNotNull(repositoryApplicationAnalyzer);
  }

  @Override
  public Void call() {
    //delete the temp directory when we are done
    Path tempDirectory = null;
    try {
      // The schedule holds a repository id rather than a name, so every repository is scanned in
      // turn and compared on its configuration's id; the first match wins, and no match gives
      // null.
      Repository repository = stream(repositoryManager.browse())
        .filter(r -> r.getConfiguration().getRepositoryId().equals(componentApplicationScanSchedule.getRepositoryId()))
        .findFirst()
        .orElse(null);
      if (repository == null) {
        log.debug("Processor: repository with id {} no longer exists", componentApplicationScanSchedule.getRepositoryId());
        // This return and the two below happen before the temp directory exists and before
        // deleteSchedule, so they leave the schedule in its store and give the finally block
        // nothing to delete.
        return null;
      }

      log.debug("Processor: handling request to scan {} {}:{}:{}", repository.getName(), componentApplicationScanSchedule.getNamespace(), componentApplicationScanSchedule.getName(), componentApplicationScanSchedule.getVersion());
      // Configurations are keyed without a version, so one configuration covers every version of a
      // component; its last evaluated version is what the check below compares against.
      ComponentApplicationScan scanConfiguration = componentApplicationScanStore.findByRepositoryIdAndNamespaceAndName(componentApplicationScanSchedule.getRepositoryId(), componentApplicationScanSchedule.getNamespace(), componentApplicationScanSchedule.getName()).orElse(null);
      if (scanConfiguration == null) {
        log.debug("Processor: scan configuration for {} {}:{} no longer exists", repository.getName(), componentApplicationScanSchedule.getNamespace(), componentApplicationScanSchedule.getName());
        return null;
      }

      //ignore a scan if the configuration was already scanned on a later or same version to ensure we only run more recent scans
      if (isVersionLessThanOrEqualTo(componentApplicationScanSchedule.getVersion(), scanConfiguration.getComponentLastEvaluatedVersion()) == TRUE) {
        log.debug("Processor: skipping scan for {} {}:{}:{}, since version {} was already scanned", repository.getName(), componentApplicationScanSchedule.getNamespace(), componentApplicationScanSchedule.getName(), componentApplicationScanSchedule.getVersion(), scanConfiguration.getComponentLastEvaluatedVersion());
        return null;
      }

      //create the temp folder on demand, only once a scan is actually going to run
      tempDirectory = Files.createTempDirectory("repository-application-scan-");

      // initiates and waits for the scan
      log.debug("Processor: initiating scan for {} {}:{}:{}", repository.getName(), componentApplicationScanSchedule.getNamespace(), componentApplicationScanSchedule.getName(), componentApplicationScanSchedule.getVersion());
      // An IOException from copying or analysis skips the update and delete below, and the catch
      // block logs it.
      ScanReceipt scanReceipt = runAnalysis(repository, scanConfiguration, tempDirectory);

      log.debug("Processor: finished scan for {} {}:{}:{}", repository.getName(), componentApplicationScanSchedule.getNamespace(), componentApplicationScanSchedule.getName(), componentApplicationScanSchedule.getVersion());
      // Writes the new scan id and this schedule's version back, together with the configuration's
      // other values unchanged.
      updateScanConfiguration(scanReceipt.getScanId(), scanConfiguration);
      
      log.debug("Processor: updated scan configuration for {} {}:{} to latest version {}", repository.getName(), componentApplicationScanSchedule.getNamespace(), componentApplicationScanSchedule.getName(), componentApplicationScanSchedule.getVersion());
      // Reached only after the scan and the update both succeed; a failure anywhere earlier leaves
      // the schedule stored until the scheduler task deletes schedules older than a day.
      deleteSchedule();
      log.debug("Processor: deleted scan configuration schedule for {} {}:{}:{}", repository.getName(), componentApplicationScanSchedule.getNamespace(), componentApplicationScanSchedule.getName(), componentApplicationScanSchedule.getVersion());
      
    } catch (Exception e) {
      // The failure is swallowed here, so the Future held by the thread pool never carries it, and
      // call returns null either way.
      log.error(e.getMessage(), e);
    } finally {
      if (tempDirectory != null) {
        // deleteQuietly removes the directory with all copied assets and suppresses its own
        // errors, so cleanup cannot replace an exception already logged.
        FileUtils.deleteQuietly(tempDirectory.toFile());
      }
    }
    return null;
  }

  /**
   * Discovers all assets to be scanned, downloads them to a folder and sends this folder to Insight Brain for analysis.
   *
   * @return scan receipt
   */
  private ScanReceipt runAnalysis(final Repository repository,
                                  final ComponentApplicationScan scanConfiguration,
                                  Path tempDirectory) throws IOException
  {
    // For namespace "org.example", name "lib" and version "1.0", toPath gives
    // "org/example/lib/1.0", which selects every asset of that component version.
    String path = toPath(componentApplicationScanSchedule.getNamespace(), componentApplicationScanSchedule.getName(), componentApplicationScanSchedule.getVersion());

    //we can discover all assets related to a specific component version using the asset path.
    //we rely on filtering the assets using the configured filename regex if we want only certain assets
    assetFinder.copyAssetsToFolder(repository, path, tempDirectory.toFile(), RepositoryApplicationScanService.getFilenameFilter(scanConfiguration.getScanTargetRegex()));

    // Each call works in its own fresh temp directory, so the analyzer sees only files copied for
    // this scan.
    RepositoryApplicationAnalysisRequest repositoryApplicationAnalysisRequest = new RepositoryApplicationAnalysisRequest(
        tempDirectory.toFile(),
        scanConfiguration.getApplicationPublicId(),
        scanConfiguration.getStageTypeId());

    return repositoryApplicationAnalyzer.runAnalysis(repositoryApplicationAnalysisRequest);
  }

  private void updateScanConfiguration(final String scanId, final ComponentApplicationScan scanConfiguration) {
    // Arguments are positional and must match the store method's parameter order; only the scan id
    // and the schedule's version differ from what the configuration already holds.
    componentApplicationScanStore.updateByRepositoryIdAndNamespaceAndName(scanId,
      scanConfiguration.getApplicationPublicId(),
      scanConfiguration.getStageTypeId(),
      scanConfiguration.getRepositoryId(),
      scanConfiguration.getNamespace(),
      scanConfiguration.getName(),
      componentApplicationScanSchedule.getVersion(),
      scanConfiguration.getScanTargetRegex(),
      scanConfiguration.getScanTriggerRegexes(),
      scanConfiguration.getEvaluationDelay());
  }

  private void deleteSchedule() {
    componentApplicationScanScheduleStore.deleteByRepositoryIdAndNamespaceAndNameAndVersion(componentApplicationScanSchedule.getRepositoryId(), componentApplicationScanSchedule.getNamespace(), componentApplicationScanSchedule.getName(), componentApplicationScanSchedule.getVersion());
  }

  /**
   * A null or blank namespace is left out, so name "lib" with version "1.0" gives "lib/1.0".
   */
  private static String toPath(final String namespace, final String name, final String version) {
    List<String> parts = new ArrayList<>();
    if (isNotBlank(namespace)) {
      // Dots are turned into path separators only in the namespace; the name and version are
      // joined exactly as given.
      parts.add(namespace.replace(".", "/"));
    }
    parts.add(name);
    parts.add(version);
    return String.join("/", parts);
  }
}
