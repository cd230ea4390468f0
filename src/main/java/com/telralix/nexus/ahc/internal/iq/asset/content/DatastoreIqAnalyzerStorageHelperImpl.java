/*
 * Stores a scan receipt on a content-store asset by writing its scan id and report URL into the
 * asset's nested "iq" attributes. The repository is looked up by name in the repository manager,
 * and the asset is looked up by path through the repository's ContentFacet.
 */
package com.telralix.nexus.ahc.internal.iq.asset.content;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.nexus.ahc.internal.iq.asset.IqAnalyzerStorageHelper;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@Priority(Integer.MAX_VALUE - 1)
public class DatastoreIqAnalyzerStorageHelperImpl
    extends ComponentSupport
    implements IqAnalyzerStorageHelper
{
  private final RepositoryManager repositoryManager;

  @Inject
  public DatastoreIqAnalyzerStorageHelperImpl(final RepositoryManager repositoryManager) {
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  /**
   * Records the scan id and report URL in the asset's "iq" attributes.
   */
  @Override
  public void updateScanInformation(
      final String repositoryName,
      final String assetId,
      final ScanReceipt scanReceipt)
  {
    Repository repository = repositoryManager.get(repositoryName);
    // An unknown repository name fails here with IllegalArgumentException, before any asset
    // lookup.
    checkArgument(repository != null, "Could not locate repository");
    // The asset id is used as the asset path, and a missing asset also ends in
    // IllegalArgumentException. child("iq") returns the nested map under the "iq" key.
    NestedAttributesMap iqAttributes = repository.facet(ContentFacet.class).assets().path(assetId).find()
        .orElseThrow(() -> new IllegalArgumentException("Could not locate asset"))
        .attributes().child("iq");
    iqAttributes.set("scanId", scanReceipt.getScanId());
    iqAttributes.set("reportUrl", scanReceipt.getReportUrl());
  }
}
