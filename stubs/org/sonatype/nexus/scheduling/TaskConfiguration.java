// Stand-in for the host's API: only the members this plug-in and the scheduler use.
package org.sonatype.nexus.scheduling;

public class TaskConfiguration
{
  private final String typeId;

  private String name;

  private boolean logTaskState = true;

  public TaskConfiguration(final String typeId) {
    this.typeId = typeId;
  }

  public String getTypeId() {
    return typeId;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public boolean isLogTaskState() {
    return logTaskState;
  }

  public void setLogTaskState(final boolean logTaskState) {
    this.logTaskState = logTaskState;
  }
}
