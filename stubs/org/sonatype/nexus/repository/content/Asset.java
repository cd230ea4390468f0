// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content;

import java.util.Optional;

public interface Asset
{
  /**
   * The path, starting with "/".
   */
  String path();

  Optional<Component> component();
}
