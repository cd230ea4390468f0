package com.telralix.nexus.ahc.internal.datastore;

import com.google.common.base.Preconditions;
import com.telralix.nexus.ahc.internal.ComponentHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.coreui.ComponentXO;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;

/**
 * Uses the application locator to get the assets needed to build the application and provide useful metadata
 * for identifying an asset and an asset's filename
 */
@Named
@Singleton
public class DatastoreComponentHelper
    implements ComponentHelper {

  private final DatastoreApplicationLocator applicationLocator;

  @Inject
  public DatastoreComponentHelper(final DatastoreApplicationLocator applicationLocator) {
    this.applicationLocator = Preconditions.checkNotNull(applicationLocator);
  }

  @Override
  public Map<String, String> getAssetIdToFilename(final ComponentXO componentXO) {
    Preconditions.checkNotNull(componentXO);
    Collection<FluentAsset> assets = applicationLocator.getApplicationsFromComponent(componentXO);
    // The map is presized to the asset count. Two assets with the same path would leave only the
    // last entry.
    Map<String, String> attributes = new HashMap<>(assets.size());

    for (FluentAsset asset : assets) {
      String id = asset.path();
      String filename = parseAssetFilename(asset.path());

      attributes.put(id, filename);
    }

    return attributes;
  }

  /**
   * Parses the filename from a full path for an asset
   *
   * @param assetName the full path for the filename
   * @return the filename without the path
   */
  private String parseAssetFilename(final String assetName) {
    int idx = assetName.lastIndexOf('/');

    // A name with no slash is already a file name and is returned unchanged.
    if (idx == -1) {
      return assetName;
    }

    return assetName.substring(idx + 1);
  }
}
