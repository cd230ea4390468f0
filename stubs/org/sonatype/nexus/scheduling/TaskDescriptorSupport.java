// Stand-in for the host's API: maps a task type id to its class.
package org.sonatype.nexus.scheduling;

public abstract class TaskDescriptorSupport
{
  private final String id;

  private final Class<? extends TaskSupport> type;

  public TaskDescriptorSupport(final String id, final Class<? extends TaskSupport> type, final String name,
                               final boolean visible, final boolean exposed)
  {
    // Name, visibility and exposure are dropped here; the host's descriptor keeps them.
    this.id = id;
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public Class<? extends TaskSupport> getType() {
    return type;
  }
}
