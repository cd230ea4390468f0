// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content.fluent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;

/**
 * A stored asset: path, kind, attributes, optional component and its bytes.
 */
public class FluentAsset
    implements Asset
{
  private final Repository repository;

  private final String path;

  private final String kind;

  private final NestedAttributesMap attributes;

  private final FluentComponent component;

  private final byte[] bytes;

  FluentAsset(
      final Repository repository,
      final String path,
      final String kind,
      final NestedAttributesMap attributes,
      final FluentComponent component,
      final byte[] bytes)
  {
    this.repository = repository;
    this.path = path;
    this.kind = kind;
    this.attributes = attributes;
    this.component = component;
    this.bytes = bytes;
  }

  @Override
  public String path() {
    return path;
  }

  /**
   * "ARTIFACT" for the files of a maven2 version, "REPOSITORY_METADATA" for maven-metadata.xml, else "OTHER".
   */
  public String kind() {
    return kind;
  }

  public NestedAttributesMap attributes() {
    return attributes;
  }

  @Override
  public Optional<Component> component() {
    return Optional.ofNullable(component);
  }

  public Repository repository() {
    return repository;
  }

  public Download download() {
    return () -> new ByteArrayInputStream(bytes);
  }

  public interface Download
  {
    InputStream openInputStream() throws IOException;
  }
}
