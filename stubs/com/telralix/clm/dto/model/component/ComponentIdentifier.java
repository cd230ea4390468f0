// Stand-in for the policy server's client model (ComponentIdentifier): only the members this plug-in calls.
package com.telralix.clm.dto.model.component;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A component named by its format and coordinates; equal when both are equal.
 */
public class ComponentIdentifier
{
  private static final List<String> MAVEN_COORDINATES = Arrays.asList("groupId", "artifactId", "version");

  private final String format;

  private final Map<String, String> coordinates;

  public ComponentIdentifier(final String format, final Map<String, String> coordinates) {
    this.format = format;
    this.coordinates = Collections.unmodifiableMap(
        coordinates == null ? new TreeMap<>() : new TreeMap<>(coordinates));
  }

  /**
   * Throws when a coordinate the format needs is missing or blank: maven2 needs groupId, artifactId
   * and version; any other format needs a version.
   */
  public void ensureComplete() throws InvalidComponentIdentifierException {
    if (format == null || format.trim().isEmpty()) {
      throw new InvalidComponentIdentifierException("Missing format");
    }
    for (String name : "maven2".equals(format) ? MAVEN_COORDINATES : Collections.singletonList("version")) {
      String value = coordinates.get(name);
      if (value == null || value.trim().isEmpty()) {
        throw new InvalidComponentIdentifierException("Missing coordinate " + name + " for format " + format);
      }
    }
  }

  public String get(final String name) {
    return coordinates.get(name);
  }

  public Map<String, String> getCoordinates() {
    return coordinates;
  }

  public ComponentIdentifier createAlternativeVersion(final String version) {
    Map<String, String> alternative = new TreeMap<>(coordinates);
    alternative.put("version", version);
    return new ComponentIdentifier(format, alternative);
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof ComponentIdentifier)) {
      return false;
    }
    ComponentIdentifier other = (ComponentIdentifier) o;
    return Objects.equals(format, other.format) && coordinates.equals(other.coordinates);
  }

  @Override
  public int hashCode() {
    return Objects.hash(format, coordinates);
  }

  @Override
  public String toString() {
    return format + coordinates;
  }
}
