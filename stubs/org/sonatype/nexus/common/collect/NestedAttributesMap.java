// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.common.collect;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Attributes by key; a value may itself be a nested map (a child).
 */
public class NestedAttributesMap
{
  private final Map<String, Object> backing = new ConcurrentHashMap<>();

  public boolean contains(final String key) {
    return backing.containsKey(key);
  }

  /**
   * The child map under {@code key}, added when missing.
   */
  public NestedAttributesMap child(final String key) {
    return (NestedAttributesMap) backing.computeIfAbsent(key, k -> new NestedAttributesMap());
  }

  public Object get(final String key) {
    return backing.get(key);
  }

  public Object get(final String key, final Object defaultValue) {
    return backing.getOrDefault(key, defaultValue);
  }

  public void set(final String key, final Object value) {
    backing.put(key, value);
  }

  public Map<String, Object> asMap() {
    return Collections.unmodifiableMap(backing);
  }
}
