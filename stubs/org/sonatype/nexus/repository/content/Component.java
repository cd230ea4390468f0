// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content;

public interface Component
{
  String namespace();

  String name();

  String version();
}
