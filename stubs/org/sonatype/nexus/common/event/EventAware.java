// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.common.event;

/**
 * Marks a component whose {@code @Subscribe} methods receive the host's events.
 */
public interface EventAware
{
}
