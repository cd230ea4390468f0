// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.repository.content.Component;

/**
 * The components of one repository, by namespace, name and version.
 */
public class FluentComponents
{
  private final Map<String, FluentComponent> components = new ConcurrentHashMap<>();

  /**
   * The stored component with the given one's namespace, name and version, or null.
   */
  public FluentComponent with(final Component component) {
    // Null when no such component is stored here; the host wraps the given component instead.
    return components.get(key(component.namespace(), component.name(), component.version()));
  }

  public Collection<FluentComponent> browse() {
    return components.values();
  }

  FluentComponent getOrCreate(final String namespace, final String name, final String version) {
    return components.computeIfAbsent(key(namespace, name, version),
        k -> new FluentComponent(UUID.randomUUID().toString(), namespace, name, version));
  }

  private static String key(final String namespace, final String name, final String version) {
    return namespace + ':' + name + ':' + version;
  }
}
