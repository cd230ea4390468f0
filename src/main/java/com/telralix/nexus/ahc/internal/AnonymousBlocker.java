/*
 * Throws UnauthenticatedException unless the current Shiro subject is a real, authenticated,
 * non-anonymous user.
 */
package com.telralix.nexus.ahc.internal;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.anonymous.AnonymousConfiguration;
import org.sonatype.nexus.security.anonymous.AnonymousHelper;
import org.sonatype.nexus.security.anonymous.AnonymousManager;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * AHC supports authenticated users only; this rejects anonymous subjects.
 *
 */
@Named
@Singleton
public class AnonymousBlocker
{
  private final SecurityHelper securityHelper;

  private final AnonymousManager anonymousManager;

  @Inject
  public AnonymousBlocker(final SecurityHelper securityHelper,
                          final AnonymousManager anonymousManager)
  {
    this.securityHelper = checkNotNull(securityHelper);
    this.anonymousManager = checkNotNull(anonymousManager);
  }

  public void blockAnonymous() {
    if (isAnonymous()) {
      throw new UnauthenticatedException("To use Application Health Check, please sign in first.");
    }
  }

  /**
   * A subject counts as non-anonymous in only one case: it is not flagged anonymous, it has a
   * principal, it is authenticated, and that principal differs from the configured anonymous user
   * id. For example, a subject that has a principal but is not authenticated falls through to the
   * final return and is treated as anonymous.
   */
  private boolean isAnonymous() {
    Subject subject = securityHelper.subject();
    if (AnonymousHelper.isAnonymous(subject)) {
      return true;
    }
    else {
      Object principal = subject.getPrincipal();
      if (principal != null && subject.isAuthenticated()) {
        AnonymousConfiguration anonConfig = anonymousManager.getConfiguration();
        // Objects.equals is true only if the principal is equal to the configured id. A principal
        // of a different type never matches.
        if (Objects.equals(anonConfig.getUserId(), principal)) {
          return true;
        }
        else {
          return false;
        }
      }
    }
    return true;
  }
}
