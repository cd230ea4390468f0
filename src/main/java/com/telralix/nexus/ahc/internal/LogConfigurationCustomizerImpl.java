/*
 * Sets log levels for the package tree. The scan subpackage is raised to WARN, which overrides the
 * parent level for that subtree.
 */
package com.telralix.nexus.ahc.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.log.LogConfigurationCustomizer;
import org.sonatype.nexus.common.log.LoggerLevel;

@Named
@Singleton
public class LogConfigurationCustomizerImpl
    implements LogConfigurationCustomizer
{
  @Override
  public void customize(final Configuration configuration) {
    configuration.setLoggerLevel("com.telralix.nexus.ahc", LoggerLevel.DEFAULT);
    configuration.setLoggerLevel("com.telralix.nexus.ahc.internal.scan", LoggerLevel.WARN);
  }
}
