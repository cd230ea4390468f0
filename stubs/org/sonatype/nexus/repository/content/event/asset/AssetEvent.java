// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content.event.asset;

import java.util.Optional;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;

public abstract class AssetEvent
{
  private final Repository repository;

  private final Asset asset;

  protected AssetEvent(final Repository repository, final Asset asset) {
    this.repository = repository;
    this.asset = asset;
  }

  public Optional<Repository> getRepository() {
    return Optional.ofNullable(repository);
  }

  public Asset getAsset() {
    return asset;
  }
}
