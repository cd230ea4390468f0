// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.application.scan;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

/**
 * maven2: coordinates groupId, artifactId, version, extension, classifier (those present); artifact coordinates
 * groupId, artifactId, version.
 */
public class Maven2AttributesCoordinatesAdapter
    implements AttributesCoordinatesAdapter
{
  @Override
  public Map<String, String> toCoordinates(final NestedAttributesMap formatAttributes) {
    return copy(formatAttributes.asMap(), "groupId", "artifactId", "version", "extension", "classifier");
  }

  @Override
  public Map<String, String> toArtifactCoordinates(final Map<String, String> coordinates) {
    return copy(coordinates, "groupId", "artifactId", "version");
  }

  private static Map<String, String> copy(final Map<String, ?> source, final String... keys) {
    Map<String, String> result = new HashMap<>();
    for (String key : keys) {
      if (source.get(key) != null) {
        result.put(key, source.get(key).toString());
      }
    }
    return result;
  }
}
