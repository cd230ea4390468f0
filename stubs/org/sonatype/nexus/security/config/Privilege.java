// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security.config;

import java.util.Map;

/**
 * A privilege: id, description, type and properties; an "application" privilege has "domain" and "actions".
 */
public class Privilege
{
  private final String id;

  private final String description;

  private final String type;

  private final Map<String, String> properties;

  public Privilege(final String id, final String description, final String type, final Map<String, String> properties) {
    this.id = id;
    this.description = description;
    this.type = type;
    this.properties = properties;
  }

  public String getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public String getType() {
    return type;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  /**
   * The Shiro permission it grants: {@code nexus:<domain>:<actions>}.
   */
  public String getPermission() {
    return "nexus:" + properties.get("domain") + ":" + properties.get("actions");
  }
}
