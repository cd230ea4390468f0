/*
 * Maps a component's asset ids to their filenames.
 */
package com.telralix.nexus.ahc.internal;

import java.util.Map;

import org.sonatype.nexus.coreui.ComponentXO;

/**
 * Component service interface.
 */
public interface ComponentHelper {
  Map<String, String> getAssetIdToFilename(ComponentXO component);
}
