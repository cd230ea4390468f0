// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security.config;

import java.util.List;

public interface SecurityConfiguration
{
  List<Privilege> getPrivileges();
}
