/*
 * Decides whether the current user may read a given asset. It turns the asset into a variable
 * source through the resolver registered for the repository's format, then asks the content
 * permission checker about READ access in that repository.
 */
package com.telralix.nexus.ahc.internal.datastore;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.security.AssetVariableResolver;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapterManager;
import org.sonatype.nexus.security.BreadActions;
import org.sonatype.nexus.selector.VariableSource;

/**
 * Checks if Content selector permission is granted for current user.
 */
@Named
@Singleton
public class DatastorePermissionChecker
{
  private final ContentPermissionChecker contentPermissionChecker;

  private final VariableResolverAdapterManager variableResolverAdapterManager;

  @Inject
  public DatastorePermissionChecker(final ContentPermissionChecker contentPermissionChecker,
                                    final VariableResolverAdapterManager variableResolverAdapterManager) {
    this.contentPermissionChecker = Preconditions.checkNotNull(contentPermissionChecker);
    this.variableResolverAdapterManager = Preconditions.checkNotNull(variableResolverAdapterManager);
  }

  public boolean isAccessPermitted(final Repository repository, final FluentAsset asset) {
    String format = repository.getFormat().getValue();
    // The adapter registered for the repository format is cast to AssetVariableResolver; an
    // adapter of any other type makes the cast throw ClassCastException.
    AssetVariableResolver assetVariableResolver = (AssetVariableResolver) variableResolverAdapterManager.get(format);
    VariableSource variableSource = assetVariableResolver.fromAsset(asset);
    // Only the READ action is checked, scoped to the repository name and format, with the asset's
    // variables supplied for content selector matching.
    return contentPermissionChecker.isPermitted(repository.getName(), format, BreadActions.READ, variableSource);
  }
}
