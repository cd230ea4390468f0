// Stand-in for the host's API: logger levels; DEFAULT means the level the logger would have anyway.
package org.sonatype.nexus.common.log;

public enum LoggerLevel
{
  /**
   * Only two levels are declared here; the host's enum also has TRACE, DEBUG, INFO, ERROR and OFF.
   */
  WARN, DEFAULT
}
