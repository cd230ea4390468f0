// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security.config;

import java.util.ArrayList;
import java.util.List;

public class MemorySecurityConfiguration
    implements SecurityConfiguration
{
  private final List<Privilege> privileges = new ArrayList<>();

  @Override
  public List<Privilege> getPrivileges() {
    return privileges;
  }

  public void addPrivilege(final Privilege privilege) {
    privileges.add(privilege);
  }
}
