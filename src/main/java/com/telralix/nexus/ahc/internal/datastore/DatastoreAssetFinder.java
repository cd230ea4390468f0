package com.telralix.nexus.ahc.internal.datastore;

import com.google.common.base.Preconditions;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.ahc.internal.AssetFinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.application.scan.AttributesCoordinatesAdapter;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentQuery;

/**
 * Finds assets beneath a path and copies them to a folder.
 */
@Named
@Singleton
@Priority(Integer.MAX_VALUE - 1)
public class DatastoreAssetFinder
    extends ComponentSupport
    implements AssetFinder
{

  /**
   * Assets are fetched in pages of this size until an empty page comes back.
   */
  private static final int PAGE_SIZE = 1000;

  private final Map<String, AttributesCoordinatesAdapter> attributesCoordinatesAdapters;

  @Inject
  public DatastoreAssetFinder(final Map<String, AttributesCoordinatesAdapter> attributesCoordinatesAdapters) {
    this.attributesCoordinatesAdapters = Preconditions.checkNotNull(attributesCoordinatesAdapters);
  }

  /**
   * Retrieves assets beneath a given path and copies to folder those of the latest version
   * whose filename matches the filter.
   *
   * @param repository      the configured repository
   * @param path            the asset path
   * @param folder          the destination folder
   * @param filenameFilter  asset names used to filter components to copy
   * @throws IOException if an asset cannot be copied
   */
  @Override
  public void copyLatestAssetsToFolder(Repository repository, String path, File folder, Pattern filenameFilter) throws IOException {
    // The order matters: the latest version is picked from all assets under the path before the
    // file-name filter runs. A version whose files do not match therefore yields nothing rather
    // than falling back to an older version.
    Iterable<FluentAsset> allAssets = findAssetsByPathPrefix(repository, path);
    Iterable<FluentAsset> latestVersionAssets = filterLatestVersionAssets(allAssets);
    Iterable<FluentAsset> assetsToScan = filterFilename(latestVersionAssets, filenameFilter);
    copyAssetsToFolder(assetsToScan, folder);
  }

  /**
   * Retrieves assets beneath a given path and copies to folder those whose filename matches the filter.
   *
   * @param repository      the configured repository
   * @param path            the asset path
   * @param folder          the destination folder
   * @param filenameFilter  asset names used to filter components to copy
   * @throws IOException if an asset cannot be copied
   */
  @Override
  public void copyAssetsToFolder(Repository repository, String path, File folder, Pattern filenameFilter) throws IOException {
    Iterable<FluentAsset> allAssets = findAssetsByPathPrefix(repository, path);
    Iterable<FluentAsset> assetsToScan = filterFilename(allAssets, filenameFilter);
    copyAssetsToFolder(assetsToScan, folder);
  }

  /**
   * Find all assets using a path filter
   *
   * @param repository the configured repository
   * @param path       the asset path
   * @return all fluent assets beneath the path
   */
  private Iterable<FluentAsset> findAssetsByPathPrefix(final Repository repository, final String path) {
    ContentFacet contentFacet = repository.facet(ContentFacet.class);
    FluentAssets fluentAssets = contentFacet.assets();
    // The path is a bound parameter. Prefixing "/" and adding the "%" wildcard makes "org/foo"
    // match every asset path starting with "/org/foo".
    String filterString = "path like #{filterParams.pathFilter}";
    Map<String, Object> filterParams = new HashMap<>();
    filterParams.put("pathFilter", "/" + path + "%");
    FluentQuery<FluentAsset> assetFluentQuery = fluentAssets.byFilter(filterString, filterParams);

    // Pages are collected into a set, so the result has no defined order.
    Set<FluentAsset> assets = new HashSet<>();
    Continuation<FluentAsset> nextPage = assetFluentQuery.browse(PAGE_SIZE, null);

    // An empty page ends the loop. Each following page is requested with the previous page's
    // continuation token.
    while (!nextPage.isEmpty()) {
      assets.addAll(nextPage);
      nextPage = assetFluentQuery.browse(PAGE_SIZE, nextPage.nextContinuationToken());
    }

    return assets;
  }

  /**
   * Filter latest version from given assets
   *
   * @param assets given assets
   * @return set of fluent assets with the latest version
   */
  private Set<FluentAsset> filterLatestVersionAssets(final Iterable<FluentAsset> assets) {
    // Assets are grouped by a component identifier rebuilt from artifact coordinates, so that all
    // files of one version land in the same set.
    Map<ComponentIdentifier, Set<FluentAsset>> assetsByComponentIdentifier = new HashMap<>();
    for (FluentAsset asset : assets) {
      ComponentIdentifier componentIdentifier = toComponentIdentifier(asset);
      if (componentIdentifier != null) {
        String format = asset.repository().getFormat().getValue();
        AttributesCoordinatesAdapter attributesCoordinatesAdapter = attributesCoordinatesAdapters
            .getOrDefault(format, attributesCoordinatesAdapters.get("default"));
        Map<String, String> artifactCoordinates = attributesCoordinatesAdapter.toArtifactCoordinates(componentIdentifier.getCoordinates());
        assetsByComponentIdentifier
            .computeIfAbsent(AssetFinder.toComponentIdentifier(format, artifactCoordinates), key -> new HashSet<>())
            .add(asset);
      }
    }

    // Validation runs over the distinct identifiers before the latest one is chosen from them.
    AssetFinder.validate(assetsByComponentIdentifier.keySet());
    ComponentIdentifier latestVersionComponentIdentifier = AssetFinder.getLatestVersion(assetsByComponentIdentifier.keySet());
    // The result holds every asset of the chosen identifier.
    return assetsByComponentIdentifier.get(latestVersionComponentIdentifier);
  }

  /**
   * Remove assets that do not conform to filenameFilter
   *
   * @param assets         given assets
   * @param filenameFilter filter expression
   * @return subset of assets which match given filter
   */
  private Set<FluentAsset> filterFilename(final Iterable<FluentAsset> assets, final Pattern filenameFilter) {
    Set<FluentAsset> result = new HashSet<>();

    for (FluentAsset asset : assets) {
      String path = asset.path();
      String name = path.substring(path.lastIndexOf("/") + 1);
      if (filenameFilter.matcher(name).matches()) {
        result.add(asset);
      }
    }
    return result;
  }

  /**
   * Retrieves an application Id (format and coordinates) for the given asset by looking up the
   * appropriate adapter based on format and creating the application Id based on adapter
   * It's important to note that this may return null
   *
   * @param asset a fluent asset
   * @return the component identifier of the asset, or null
   */
  private ComponentIdentifier toComponentIdentifier(final FluentAsset asset) {
    // A format without an adapter of its own uses the "default" one, as in filterLatestVersionAssets.
    String format = asset.repository().getFormat().getValue();
    if (format == null) {
      return null;
    }

    Map<String, String> coordinates = attributesCoordinatesAdapters
        .getOrDefault(format, attributesCoordinatesAdapters.get("default"))
        .toCoordinates(asset.attributes().child(format));

    return AssetFinder.toComponentIdentifier(format, coordinates);
  }

  /**
   * Copies the given assets to the directory
   *
   * @param fluentAssets a set of fluent assets
   * @param directory    the destination directory
   */
  private void copyAssetsToFolder(final Iterable<FluentAsset> fluentAssets, final File directory) throws IOException {
    for (FluentAsset asset : fluentAssets) {
      // Each asset's path is passed so the copy can be placed according to it.
      AssetFinder.copyInputStreamToFolder(directory, asset.path(), asset.download().openInputStream());
    }
  }
}
