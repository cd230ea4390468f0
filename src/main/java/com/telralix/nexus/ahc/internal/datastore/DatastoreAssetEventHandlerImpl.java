/*
 * Reacts to asset creation and update events in maven2 repositories by deciding whether a
 * component application scan should be scheduled. Each event is screened first: a null event, a
 * missing asset, a hash file, a missing repository or a non-maven2 format all end it. It is then
 * routed by asset kind. A metadata file with no component takes the metadata path, which reads the
 * latest version from the file. An ordinary asset with a component takes the component path, which
 * checks the configured trigger regexes against the component's asset file names. Both paths look
 * up the scan configuration and end in maybeSchedule.
 */
package com.telralix.nexus.ahc.internal.datastore;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanScheduleStore;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanStore;
import com.telralix.nexus.ahc.internal.AssetEventHandler;
import com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanSchedulerManager;
import com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.maven.artifact.repository.metadata.Metadata;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.event.asset.AssetCreatedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetUpdatedEvent;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

/**
 * Listens on asset events, determines if asset is valid,
 * if so will schedule component application scan.
 */
@FeatureFlag(name = "nexus.app.scan.enabled")
@Named
@Singleton
public class DatastoreAssetEventHandlerImpl extends AssetEventHandler {

  /**
   * Compared against the repository format value; events from any other format are dropped in
   * handleAssetEvent.
   */
  private static final String MAVEN_2_REPOSITORY_TYPE = "maven2";

  private final ComponentApplicationScanStore componentApplicationScanStore;

  /**
   * Also passed to the base class; kept here for the duplicate-schedule lookup in isScheduled.
   */
  private final ComponentApplicationScanScheduleStore componentApplicationScanScheduleStore;

  @Inject
  public DatastoreAssetEventHandlerImpl(
      final ComponentApplicationScanStore componentApplicationScanStore,
      final ComponentApplicationScanScheduleStore componentApplicationScanScheduleStore,
      final RepositoryApplicationScanSchedulerManager repositoryApplicationScanSchedulerManager) {

    super(componentApplicationScanScheduleStore, repositoryApplicationScanSchedulerManager);

    this.componentApplicationScanStore = Preconditions.checkNotNull(componentApplicationScanStore);
    this.componentApplicationScanScheduleStore = Preconditions.checkNotNull(componentApplicationScanScheduleStore);
  }

  /**
   * Created and updated events share one handler, so a re-uploaded asset is evaluated exactly like
   * a new one.
   */
  @Subscribe
  public void on(final AssetCreatedEvent event) {
    handleAssetEvent(event);
  }

  @Subscribe
  public void on(final AssetUpdatedEvent event) {
    handleAssetEvent(event);
  }

  private void handleAssetEvent(final AssetEvent event) {
    if (!isAssetEventValid(event)) {
      return;
    }

    Repository repository = event.getRepository().orElse(null);
    if (repository == null) {
      log.trace("EventHandler: repository not found");
      return;
    }

    if (!MAVEN_2_REPOSITORY_TYPE.equals(repository.getFormat().getValue())) {
      log.trace("EventHandler: repository is not maven2");
      return;
    }

    Asset asset = event.getAsset();
    Component component = asset.component().orElse(null);

    String normalizedPath = RepositoryApplicationScanService.normalizePath(asset.path());
    boolean isMavenMetadataXml = normalizedPath.endsWith(METADATA_FILENAME);
    // Routing rule: a metadata file must have no owning component and any other asset must have
    // one; a metadata file attached to a component, or a plain asset without one, is dropped.
    if (isMavenMetadataXml && component == null) {
      handleAssetMetadata(asset, repository);
    } else if (!isMavenMetadataXml && component != null) {
      handleAssetComponent(component, repository);
    } else {
      log.trace("EventHandler: EventAsset is not valid");
    }
  }

  /**
   * Metadata path, used only when the scan configuration has no trigger regexes; the version to
   * schedule comes from the metadata file rather than from a component.
   */
  private void handleAssetMetadata(Asset asset, Repository repository) {
    EntityId repositoryId = repository.getConfiguration().getRepositoryId();

    AssetComponent assetComponent = buildAssetComponentFromMetadata(asset.path(), repositoryId);
    if (assetComponent == null) {
      log.trace("EventHandler: namespace or name not found");
      return;
    }

    ComponentApplicationScan scanConfiguration = getScanConfiguration(assetComponent);
    if (scanConfiguration == null) {
      log.trace("EventHandler: component application scan configuration not found");
      return;
    }

    // Only a null list means no regexes; an empty list is not null, so it still stops the metadata
    // path here.
    List<String> scanTriggerRegexes = scanConfiguration.getScanTriggerRegexes();
    if (scanTriggerRegexes != null) {
      // maven metadata.xml should not be scanned when there are regex
      log.trace("EventHandler: there are regexes and asset is MavenMetadataXml");
      return;
    }

    // A read failure is logged inside readMavenMetadataXml and gives null metadata here.
    Metadata metadata = readMavenMetadataXml(repository, asset);
    String latestVersion = getLatestMetadataVersion(metadata);
    if (latestVersion == null) {
      log.trace("EventHandler: cannot determine latest version from metadata");
      return;
    }

    // AssetComponent is immutable, so the version found in the metadata goes into a new instance
    // with the same repository, namespace and name.
    AssetComponent assetComponentWithVersion = new AssetComponent(assetComponent.repositoryId,
        assetComponent.namespace, assetComponent.name, latestVersion);
    maybeSchedule(repository, assetComponentWithVersion, scanConfiguration);
  }

  /**
   * Component path, the mirror of the metadata path: used only when trigger regexes are
   * configured, with the version taken from the component itself.
   */
  private void handleAssetComponent(Component component, Repository repository) {
    EntityId repositoryId = repository.getConfiguration().getRepositoryId();

    AssetComponent assetComponent = buildAssetComponent(component, repositoryId);
    if (assetComponent == null) {
      log.trace("EventHandler: namespace or name  or version not found");
      return;
    }

    ComponentApplicationScan scanConfiguration = getScanConfiguration(assetComponent);
    if (scanConfiguration == null) {
      log.trace("EventHandler: component application scan configuration not found");
      return;
    }

    List<String> scanTriggerRegexes = scanConfiguration.getScanTriggerRegexes();
    if (scanTriggerRegexes == null) {
      // if there are no regex we do not match on assets
      log.trace("EventHandler: there are no regexes and asset is not MavenMetadataXml");
      return;
    } else if (!doesEachRegexMatchAUniqueAsset(scanTriggerRegexes, getAssetNames(repository, component))) {
      log.trace("EventHandler: scan trigger regexes do not match uploaded asset names");
      return;
    }
    maybeSchedule(repository, assetComponent, scanConfiguration);
  }

  /**
   * Example: a normalized path a/b/c/file is cut to a/b/c, which is then split into namespace and
   * name; a null on either side returns null so the caller drops the event, and the result carries
   * no version yet.
   */
  private AssetComponent buildAssetComponentFromMetadata(String assetPath, EntityId repositoryId) {
    String normalizedPath = RepositoryApplicationScanService.normalizePath(assetPath);
    // strip away the asset name to leave component path where namespace/name reside
    String pathWithoutAssetName = normalizedPath.substring(0, normalizedPath.lastIndexOf("/"));

    Pair<String, String> namespaceAndName = RepositoryApplicationScanService
        .getNamespaceAndNameFromNormalizedPath(pathWithoutAssetName);
    if (namespaceAndName.getLeft() == null || namespaceAndName.getRight() == null) {
      return null;
    }
    return new AssetComponent(repositoryId, namespaceAndName.getLeft(), namespaceAndName.getRight(), null);
  }

  private AssetComponent buildAssetComponent(Component component, EntityId repositoryId) {
    // All three coordinates are required, since the version is used for the last-evaluated
    // comparison and the schedule lookup.
    if (component.namespace() == null || component.name() == null || component.version() == null) {
      return null;
    }
    return new AssetComponent(repositoryId, component.namespace(), component.name(), component.version());
  }

  /**
   * The configuration is keyed by repository, namespace and name only, so one configuration covers
   * every version of a component.
   */
  private ComponentApplicationScan getScanConfiguration(AssetComponent assetComponent) {
    return componentApplicationScanStore
        .findByRepositoryIdAndNamespaceAndName(assetComponent.repositoryId, assetComponent.namespace, assetComponent.name)
        .orElse(null);
  }

  /**
   * Two gates before scheduling: a version at or below the last evaluated one, and a version that
   * already has a schedule.
   */
  private void maybeSchedule(Repository repository, AssetComponent assetComponent, ComponentApplicationScan scanConfiguration) {
    // Compared against Boolean.TRUE, so only a TRUE result skips; any other result lets scheduling
    // go ahead.
    if (isVersionLessThanOrEqualTo(assetComponent.version, scanConfiguration.getComponentLastEvaluatedVersion()) == Boolean.TRUE) {
      log.trace("EventHandler: version is less than or equal to last evaluated version");
      return;
    }
    if (isScheduled(assetComponent.repositoryId, assetComponent.namespace, assetComponent.name, assetComponent.version)) {
      log.trace("EventHandler: scan already scheduled for version {}", assetComponent.version);
      return;
    }
    // The final decision to save a schedule is left to this base-class helper.
    maybeSaveComponentApplicationScanSchedule(repository, assetComponent.namespace, assetComponent.name, assetComponent.version);
  }

  /**
   * Checks that need no repository lookup; hash-file assets are rejected here, before any routing.
   */
  private boolean isAssetEventValid(final AssetEvent event) {
    if (event == null) {
      log.trace("EventHandler: event not found");
      return false;
    }

    if (event.getAsset() == null) {
      log.trace("EventHandler: asset not found");
      return false;
    }

    Asset asset = event.getAsset();
    String normalizedPath = RepositoryApplicationScanService.normalizePath(asset.path());
    if (isHashFile(normalizedPath)) {
      log.trace("EventHandler: asset is a hash file");
      return false;
    }

    return true;
  }

  /**
   * A null version never counts as scheduled, so the store lookup is skipped for it.
   */
  private boolean isScheduled(final EntityId repositoryId, final String namespace, final String name, final String version) {
    return (version != null) && componentApplicationScanScheduleStore
        .findByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, namespace, name, version)
        .isPresent();
  }

  /**
   * Opens the stored content through the repository's content facet; an IOException is logged and
   * turned into a null return.
   */
  private Metadata readMavenMetadataXml(Repository repository, Asset asset) {
    ContentFacet contentFacet = repository.facet(ContentFacet.class);
    FluentAsset fluentAsset = contentFacet.assets().with(asset);
    try {
      return readMetadata(fluentAsset.download().openInputStream());
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      return null;
    }
  }

  /**
   * Collects the bare file name of each of the component's assets, as seen through the content
   * facet; duplicate names are kept.
   */
  private List<String> getAssetNames(final Repository repository, final Component component) {
    List<String> assetNames = new ArrayList<>();
    ContentFacet contentFacet = repository.facet(ContentFacet.class);
    FluentComponent fluentComponent = contentFacet.components().with(component);

    fluentComponent.assets().forEach(asset -> assetNames.add(getFileName(asset)));

    return assetNames;
  }

  private String getFileName(final FluentAsset fluentAsset) {
    String path = fluentAsset.path();
    // Example: /g/a/a-1.0.jar gives a-1.0.jar; a path without a slash is returned whole, since
    // lastIndexOf gives -1 and the substring starts at 0.
    return path.substring(path.lastIndexOf("/") + 1);
  }

  /**
   * Lookup key for scans: repository id, namespace and name select the configuration, while
   * version stays null on the metadata path until it is read from the file.
   */
  private static class AssetComponent {
    public final EntityId repositoryId;
    public final String namespace;
    public final String name;
    public final String version;

    public AssetComponent(
        final EntityId repositoryId,
        final String namespace,
        final String name,
        final String version) {
      this.repositoryId = repositoryId;
      this.namespace = namespace;
      this.name = name;
      this.version = version;
    }
  }
}
