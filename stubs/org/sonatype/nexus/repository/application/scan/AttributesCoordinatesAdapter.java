// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.application.scan;

import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

/**
 * Turns an asset's format attributes into component coordinates, and coordinates into artifact coordinates.
 */
public interface AttributesCoordinatesAdapter
{
  Map<String, String> toCoordinates(NestedAttributesMap formatAttributes);

  Map<String, String> toArtifactCoordinates(Map<String, String> coordinates);
}
