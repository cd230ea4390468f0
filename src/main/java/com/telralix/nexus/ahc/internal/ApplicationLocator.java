package com.telralix.nexus.ahc.internal;

/**
 * Service interface for finding a component's applications.
 */
public interface ApplicationLocator {
  /**
   * Reports whether the given component model has an application.
   */
  boolean containsApplication(String componentModel);
}
