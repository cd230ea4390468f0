// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content.fluent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.sonatype.nexus.repository.content.Component;

/**
 * A stored component and its assets.
 */
public class FluentComponent
    implements Component
{
  private final String id;

  private final String namespace;

  private final String name;

  private final String version;

  private final Map<String, FluentAsset> assets = new ConcurrentSkipListMap<>();

  FluentComponent(final String id, final String namespace, final String name, final String version) {
    this.id = id;
    this.namespace = namespace;
    this.name = name;
    this.version = version;
  }

  public String id() {
    return id;
  }

  @Override
  public String namespace() {
    return namespace;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String version() {
    return version;
  }

  public Collection<FluentAsset> assets() {
    return new ArrayList<>(assets.values());
  }

  void add(final FluentAsset asset) {
    assets.put(asset.path(), asset);
  }
}
