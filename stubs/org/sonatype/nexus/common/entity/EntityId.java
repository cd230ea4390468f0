// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.common.entity;

public interface EntityId
{
  String getValue();
}
