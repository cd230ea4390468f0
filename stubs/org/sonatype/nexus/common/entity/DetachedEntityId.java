// Stand-in for the host's API: an entity id held by its value.
package org.sonatype.nexus.common.entity;

import static com.google.common.base.Preconditions.checkNotNull;

public class DetachedEntityId
    implements EntityId
{
  private final String value;

  public DetachedEntityId(final String value) {
    this.value = checkNotNull(value);
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof DetachedEntityId && value.equals(((DetachedEntityId) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
