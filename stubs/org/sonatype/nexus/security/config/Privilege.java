// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security.config;

import java.util.Map;

/**
 * A privilege: id and properties ("domain" and "actions").
 */
public class Privilege
{
  private final String id;

  private final Map<String, String> properties;

  public Privilege(final String id, final Map<String, String> properties) {
    this.id = id;
    this.properties = properties;
  }

  public String getId() {
    return id;
  }

  /**
   * The Shiro permission it grants: {@code nexus:<domain>:<actions>}.
   */
  public String getPermission() {
    return "nexus:" + properties.get("domain") + ":" + properties.get("actions");
  }
}
