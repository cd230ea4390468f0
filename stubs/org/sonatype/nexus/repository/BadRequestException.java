// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.repository;

public class BadRequestException
    extends RuntimeException
{
  public BadRequestException(final String message) {
    super(message);
  }
}
