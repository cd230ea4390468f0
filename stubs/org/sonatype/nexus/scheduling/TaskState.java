// Stand-in for the host's API: the states a listed task can be in.
package org.sonatype.nexus.scheduling;

/**
 * Only two states here; the host's enum also has end states such as OK and FAILED.
 */
public enum TaskState
{
  WAITING,
  RUNNING
}
