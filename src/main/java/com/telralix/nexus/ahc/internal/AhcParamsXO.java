/*
 * Carries request parameters as public mutable fields with no behaviour of its own.
 */
package com.telralix.nexus.ahc.internal;

import java.util.Map;

public class AhcParamsXO
{
  public String emailAddress;

  public String reportLabel;

  public Map<String, String> assetMap;

  public String selectedAsset;

  public boolean tosAccepted;

}
