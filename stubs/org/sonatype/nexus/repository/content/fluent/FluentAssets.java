// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content.fluent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * The assets of one repository, kept in memory in path order.
 */
public class FluentAssets
{
  private static final String PATH_FILTER = "path like #{filterParams.pathFilter}";

  private final Repository repository;

  private final FluentComponents components;

  private final NavigableMap<String, FluentAsset> assets = new ConcurrentSkipListMap<>();

  public FluentAssets(final Repository repository, final FluentComponents components) {
    this.repository = repository;
    this.components = components;
  }

  public PathLookup path(final String path) {
    return () -> Optional.ofNullable(assets.get(path));
  }

  /**
   * The stored asset at the given asset's path, or null.
   */
  public FluentAsset with(final Asset asset) {
    // Null when nothing is stored at that path here; the host wraps the given asset instead.
    return assets.get(asset.path());
  }

  /**
   * Only {@code path like #{filterParams.pathFilter}} is understood (SQL LIKE: % any run, _ one character).
   * Pages are in path order; a page's token is its last path.
   */
  public FluentQuery<FluentAsset> byFilter(final String filter, final Map<String, Object> filterParams) {
    checkArgument(PATH_FILTER.equals(filter), "Unsupported filter: %s", filter);
    StringBuilder regex = new StringBuilder();
    for (char c : filterParams.get("pathFilter").toString().toCharArray()) {
      regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
    }
    Pattern pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
    return (limit, continuationToken) -> {
      Page page = new Page();
      for (FluentAsset asset : (continuationToken == null ? assets : assets.tailMap(continuationToken, false)).values()) {
        if (page.size() == limit) {
          break;
        }
        if (pattern.matcher(asset.path()).matches()) {
          page.add(asset);
        }
      }
      return page;
    };
  }

  /**
   * Stores or replaces the asset at {@code path} (starting with "/"). In a maven2 repository a path
   * {@code /g/r/o/u/p/artifactId/version/artifactId-version[-classifier].ext} (hash files too) is an "ARTIFACT"
   * of the component (group, artifactId, version) with attributes maven2.{groupId, artifactId, version,
   * extension, classifier}; maven-metadata.xml and its hash files are "REPOSITORY_METADATA" without a component.
   */
  public FluentAsset put(final String path, final byte[] bytes) {
    checkArgument(path.startsWith("/"), "Path must start with /: %s", path);
    String[] segments = path.substring(1).split("/");
    int n = segments.length;
    String filename = segments[n - 1];
    String kind = "OTHER";
    NestedAttributesMap attributes = new NestedAttributesMap();
    FluentComponent component = null;
    if ("maven2".equals(repository.getFormat().getValue())) {
      if (filename.startsWith("maven-metadata.xml")) {
        kind = "REPOSITORY_METADATA";
      }
      else if (n >= 4 && filename.startsWith(segments[n - 3] + "-" + segments[n - 2])) {
        String rest = filename.substring(segments[n - 3].length() + segments[n - 2].length() + 1);
        int dot = rest.indexOf('.');
        if (dot == 0 || (dot > 1 && rest.startsWith("-"))) {
          kind = "ARTIFACT";
          String groupId = String.join(".", Arrays.copyOf(segments, n - 3));
          NestedAttributesMap maven2 = attributes.child("maven2");
          maven2.set("groupId", groupId);
          maven2.set("artifactId", segments[n - 3]);
          maven2.set("version", segments[n - 2]);
          maven2.set("extension", rest.substring(dot + 1));
          if (dot > 0) {
            maven2.set("classifier", rest.substring(1, dot));
          }
          component = components.getOrCreate(groupId, segments[n - 3], segments[n - 2]);
        }
      }
    }
    FluentAsset asset = new FluentAsset(repository, path, kind, attributes, component, bytes);
    assets.put(path, asset);
    if (component != null) {
      component.add(asset);
    }
    return asset;
  }

  public interface PathLookup
  {
    Optional<FluentAsset> find();
  }

  private static class Page
      extends ArrayList<FluentAsset>
      implements Continuation<FluentAsset>
  {
    @Override
    public String nextContinuationToken() {
      return isEmpty() ? null : get(size() - 1).path();
    }
  }
}
