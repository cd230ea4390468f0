// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.selector;

/**
 * What a permission check may look at: an asset's path and format.
 */
public class VariableSource
{
  private final String path;

  private final String format;

  public VariableSource(final String path, final String format) {
    this.path = path;
    this.format = format;
  }

  public String getPath() {
    return path;
  }

  public String getFormat() {
    return format;
  }
}
