// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security.config;

import com.google.common.collect.ImmutableMap;

public abstract class SecurityContributorSupport
    implements SecurityContributor
{
  protected Privilege createApplicationPrivilege(
      final String id,
      final String description,
      final String domain,
      final String actions)
  {
    // The description is dropped here; the host's privilege keeps it.
    return new Privilege(id, ImmutableMap.of("domain", domain, "actions", actions));
  }
}
