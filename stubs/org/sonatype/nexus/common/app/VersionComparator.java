// Stand-in for the host's API: version order, handed on to maven-artifact's ComparableVersion.
package org.sonatype.nexus.common.app;

import java.util.Comparator;

import org.apache.maven.artifact.versioning.ComparableVersion;

public class VersionComparator
    implements Comparator<String>
{
  public static final VersionComparator INSTANCE = new VersionComparator();

  @Override
  public int compare(final String v1, final String v2) {
    return new ComparableVersion(v1).compareTo(new ComparableVersion(v2));
  }
}
