// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.security;

public final class BreadActions
{
  public static final String READ = "read";

  public static final String EDIT = "edit";

  public static final String ADD = "add";

  private BreadActions() {
  }
}
