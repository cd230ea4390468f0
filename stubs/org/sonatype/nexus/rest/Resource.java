// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.rest;

/**
 * Marks a JAX-RS resource served by the host.
 */
public interface Resource
{
}
