// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository.content.fluent;

import org.sonatype.nexus.common.entity.Continuation;

public interface FluentQuery<T>
{
  /**
   * Up to {@code limit} results after the given token (null for the first page); an empty page ends.
   */
  Continuation<T> browse(int limit, String continuationToken);
}
