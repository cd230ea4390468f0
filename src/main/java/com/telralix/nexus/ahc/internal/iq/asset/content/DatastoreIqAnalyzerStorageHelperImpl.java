package com.telralix.nexus.ahc.internal.iq.asset.content;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.nexus.ahc.internal.iq.asset.IqAnalyzerStorageHelper;

import javax.annotation.Priority;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * The priority is just below the maximum, which affects which implementation is chosen when
 * several are bound.
 */
@Named
@Singleton
@Priority(Integer.MAX_VALUE - 1)
public class DatastoreIqAnalyzerStorageHelperImpl
    extends ComponentSupport
    implements IqAnalyzerStorageHelper
{
  @Override
  public void updateScanInformation(
      final String repositoryName,
      final String assetId,
      final ScanReceipt scanReceipt)
  {
    // Every call throws, so any asset submission that reaches storage fails here.
    throw new RuntimeException("Unimplemented");
  }
}
