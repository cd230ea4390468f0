// Stand-in for the host's API: the host hands each customizer a Configuration to set logger levels on.
package org.sonatype.nexus.common.log;

public interface LogConfigurationCustomizer
{
  void customize(Configuration configuration);

  interface Configuration
  {
    void setLoggerLevel(String name, LoggerLevel level);
  }
}
