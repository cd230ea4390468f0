/*
 * Exposes one Ext.Direct action to the UI. It reports whether a component has applications, but
 * only for a signed-in user. The anonymous check runs before the lookup is delegated to
 * ApplicationLocator.
 */
package com.telralix.nexus.ahc.internal;

import com.softwarementors.extjs.djn.config.annotations.DirectAction;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.validation.constraints.NotEmpty;

import org.sonatype.nexus.extdirect.DirectComponentSupport;
import org.sonatype.nexus.validation.Validate;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@DirectAction(action = "ahc_Component")
public class AhcComponent
    extends DirectComponentSupport
{
  private final AnonymousBlocker anonymousBlocker;

  private final ApplicationLocator applicationLocator;

  @Inject
  public AhcComponent(final AnonymousBlocker anonymousBlocker,
                      final ApplicationLocator applicationLocator)
  {
    this.anonymousBlocker = checkNotNull(anonymousBlocker);
    this.applicationLocator = checkNotNull(applicationLocator);
  }

  @DirectMethod
  @Validate
  public boolean containsApplication(@NotEmpty String componentModel) {
    // This throws UnauthenticatedException for anonymous callers, so the locator is never reached
    // on their behalf.
    anonymousBlocker.blockAnonymous();
    return applicationLocator.containsApplication(componentModel);
  }
}
