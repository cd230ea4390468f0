package com.telralix.nexus.ahc.internal.iq.asset;

import com.telralix.clm.dto.model.ScanReceipt;

/**
 * The IqAnalyzerStorageHelper is responsible for recording a scanid in an asset.
 */
public interface IqAnalyzerStorageHelper
{
  /**
   * Records the scan receipt against the asset named by repository and asset id.
   */
  void updateScanInformation(final String repositoryName, final String assetId, final ScanReceipt scanReceipt);
}
