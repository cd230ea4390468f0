// Stand-in for the host's API: marks a task that may be cancelled.
package org.sonatype.nexus.scheduling;

public interface Cancelable
{
}
