// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.application.scan;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

/**
 * Copies the attributes (their string values) and coordinates as they are.
 */
public class DefaultAttributesCoordinatesAdapter
    implements AttributesCoordinatesAdapter
{
  @Override
  public Map<String, String> toCoordinates(final NestedAttributesMap formatAttributes) {
    Map<String, String> coordinates = new HashMap<>();
    formatAttributes.asMap().forEach((key, value) -> coordinates.put(key, String.valueOf(value)));
    return coordinates;
  }

  @Override
  public Map<String, String> toArtifactCoordinates(final Map<String, String> coordinates) {
    return new HashMap<>(coordinates);
  }
}
