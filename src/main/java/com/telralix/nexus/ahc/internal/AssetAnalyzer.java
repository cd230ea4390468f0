package com.telralix.nexus.ahc.internal;

import com.telralix.nexus.ahc.internal.ahc.AhcRequestXO;

/**
 * Service interface for analyzing Assets.
 */
public interface AssetAnalyzer {
  /**
   * Starts analysis of the assets described by the request.
   */
  void analyze(AhcRequestXO ahcRequestXO);
}
