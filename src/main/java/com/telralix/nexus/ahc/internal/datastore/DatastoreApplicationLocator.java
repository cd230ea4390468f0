/*
 * Finds scannable application archives among a component's assets and looks up single assets by
 * path, checking access along the way. containsApplication parses a JSON component model and finds
 * the matching component with a format-specific finder. Its assets then pass through
 * locateApplications, which keeps those that are not Maven poms, sources or javadoc, whose path
 * ends in an extension the ScanFactory supports, and that the permission checker allows.
 * locateAsset throws rather than return an asset the caller may not access.
 */
package com.telralix.nexus.ahc.internal.datastore;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Collections.emptyList;
import static java.util.Locale.ENGLISH;
import static java.util.stream.Collectors.toList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.ahc.internal.ApplicationLocator;
import com.telralix.nexus.ahc.internal.ScanFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.authz.AuthorizationException;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.coreui.ComponentXO;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.search.ComponentFinder;
import org.sonatype.nexus.repository.manager.RepositoryManager;

/**
 * {@link ApplicationLocator} based on {@link ContentFacet}.
 */
@Named
@Singleton
public class DatastoreApplicationLocator
    extends ComponentSupport
    implements ApplicationLocator
{
  /**
   * Map key of the finder used when no finder is registered for a component's format.
   */
  private static final String DEFAULT_COMPONENT_FINDER_KEY = "default";

  private final RepositoryManager repositoryManager;

  private final ScanFactory scanFactory;

  private final DatastorePermissionChecker permissionChecker;

  private final Map<String, ComponentFinder> componentFinders;

  private final ObjectMapper objectMapper;

  @Inject
  public DatastoreApplicationLocator(
      final RepositoryManager repositoryManager,
      final ScanFactory scanFactory,
      final DatastorePermissionChecker permissionChecker,
      final Map<String, ComponentFinder> componentFinders,
      final ObjectMapper objectMapper) {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.scanFactory = checkNotNull(scanFactory);
    this.permissionChecker = checkNotNull(permissionChecker);
    this.componentFinders = checkNotNull(componentFinders);
    this.objectMapper = checkNotNull(objectMapper);
  }

  /**
   * A model that fails to parse is logged and reported as false, so it reads as having no
   * application rather than throwing.
   */
  @Override
  public boolean containsApplication(String componentModel) {
    boolean containsApplication = false;
    try {
      ComponentXO componentXO = objectMapper.readValue(componentModel, ComponentXO.class);
      Collection<FluentAsset> assets = getApplicationsFromComponent(componentXO);
      containsApplication = !assets.isEmpty();
    } catch (IOException e) {
      log.error(e.toString());
    }
    return containsApplication;
  }

  public Collection<FluentAsset> getApplicationsFromComponent(ComponentXO componentXO) {
    Repository repository = repositoryManager.get(componentXO.getRepositoryName());

    // A format with no entry in the map falls back to the finder stored under "default".
    ComponentFinder componentFinder = componentFinders.getOrDefault(componentXO.getFormat(),
        componentFinders.get(DEFAULT_COMPONENT_FINDER_KEY));
    Stream<FluentComponent> components = componentFinder.findComponentsByModel(repository, componentXO.getId(),
        componentXO.getGroup(), componentXO.getName(), componentXO.getVersion());
    // Only the first matching component is used. With no match the asset list is empty, and so is
    // the result.
    Collection<FluentAsset> assets = components.findFirst().map(FluentComponent::assets).orElse(emptyList());

    return locateApplications(repository, assets);
  }

  public Optional<FluentAsset> locateAsset(final Repository repository, final String assetPath) {
    Optional<FluentAsset> asset = repository.facet(ContentFacet.class)
        .assets()
        .path(assetPath)
        .find();

    // A missing asset comes back as an empty Optional, but a present asset the caller may not
    // access raises AuthorizationException. Callers can therefore tell the two cases apart.
    if (asset.isPresent() && !permissionChecker.isAccessPermitted(repository, asset.get())) {
      throw new AuthorizationException();
    }
    return asset;
  }

  /**
   * The predicates are chained with and, which short-circuits. The permission check therefore runs
   * only for assets that already passed the Maven and extension tests.
   */
  Collection<FluentAsset> locateApplications(final Repository repository, Collection<FluentAsset> assets) {
    Predicate<FluentAsset> predicate = this::notSomeMavenNonArtifact;
    predicate = predicate.and(this::supportedArchiveType);
    predicate = predicate.and(asset -> permissionChecker.isAccessPermitted(repository, asset));

    return assets.stream().filter(predicate).collect(toList());
  }

  private boolean notSomeMavenNonArtifact(FluentAsset asset) {
    // Assets without maven2 attributes always pass, because this filter only judges Maven assets.
    if (!asset.attributes().contains("maven2")) {
      return true;
    }
    NestedAttributesMap attribs = asset.attributes().child("maven2");

    // The classifier defaults to an empty string when absent, so main artifacts pass the suffix
    // checks. An asset is kept only if its kind is ARTIFACT, its extension is not pom, and its
    // classifier does not end in sources or javadoc. For example, a classifier of "sources" or
    // "test-javadoc" is rejected.
    Object classifierAttr = attribs.get("classifier", "");
    return "ARTIFACT".equals(asset.kind())
        && !"pom".equals(attribs.get("extension"))
        && classifierAttr != null
        && !classifierAttr.toString().endsWith("sources")
        && !classifierAttr.toString().endsWith("javadoc");
  }

  private boolean supportedArchiveType(FluentAsset asset) {
    Set<String> extensions = scanFactory.getSupportedArchiveTypes();
    // The path is lowercased with a fixed English locale and compared to each extension with a
    // leading dot. With "jar" in the set, lib/App.JAR matches but lib/appjar does not.
    String name = asset.path().toLowerCase(ENGLISH);
    return extensions.stream().anyMatch(extension -> name.endsWith("." + extension));
  }

}
