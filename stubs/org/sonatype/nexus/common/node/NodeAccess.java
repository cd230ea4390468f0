// Stand-in for the host's API: this node's id, made once.
package org.sonatype.nexus.common.node;

import java.util.UUID;

public class NodeAccess
{
  /**
   * A new random id for every instance here, while the host's node id stays the same across
   * restarts.
   */
  private final String id = UUID.randomUUID().toString();

  public String getId() {
    return id;
  }
}
