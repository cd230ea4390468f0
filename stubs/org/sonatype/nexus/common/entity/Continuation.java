// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.common.entity;

import java.util.List;

/**
 * One page of results.
 */
public interface Continuation<T>
    extends List<T>
{
  /**
   * The token that gives the next page.
   */
  String nextContinuationToken();
}
