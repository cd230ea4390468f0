// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository;

import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.content.facet.ContentFacet;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A repository: name, format (e.g. "maven2"), type (e.g. "hosted"), an id (its name) and its content.
 */
public class Repository
{
  private final String name;

  private final Format format;

  private final Type type;

  private final Configuration configuration;

  private final ContentFacet contentFacet;

  public Repository(final String name, final String format, final String type) {
    this.name = checkNotNull(name);
    this.format = new Format(checkNotNull(format));
    this.type = new Type(checkNotNull(type));
    this.configuration = new Configuration(new DetachedEntityId(name));
    this.contentFacet = new ContentFacet(this);
  }

  public String getName() {
    return name;
  }

  public Format getFormat() {
    return format;
  }

  public Type getType() {
    return type;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * This stub holds only a ContentFacet, so asking for any other type fails with a
   * ClassCastException, whereas the host's repository looks the type up among its attached facets.
   */
  public <T> T facet(final Class<T> type) {
    return type.cast(contentFacet);
  }

  public static class Format
  {
    private final String value;

    Format(final String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public static class Type
  {
    private final String value;

    Type(final String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public static class Configuration
  {
    private final EntityId repositoryId;

    Configuration(final EntityId repositoryId) {
      this.repositoryId = repositoryId;
    }

    public EntityId getRepositoryId() {
      return repositoryId;
    }
  }
}
