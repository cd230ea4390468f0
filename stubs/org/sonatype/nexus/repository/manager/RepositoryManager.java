// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.repository.Repository;

/**
 * Holds the repositories in memory, by name.
 */
public class RepositoryManager
{
  private final Map<String, Repository> repositories = new ConcurrentHashMap<>();

  /**
   * Adds a repository, e.g. {@code create("maven-releases", "maven2", "hosted")}, replacing one of the same name.
   */
  public Repository create(final String name, final String format, final String type) {
    Repository repository = new Repository(name, format, type);
    repositories.put(name, repository);
    return repository;
  }

  /**
   * The repository of this name, or null.
   */
  public Repository get(final String name) {
    return repositories.get(name);
  }

  public Iterable<Repository> browse() {
    return repositories.values();
  }
}
