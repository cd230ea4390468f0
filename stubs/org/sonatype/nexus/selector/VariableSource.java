// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.selector;

/**
 * What a permission check may look at; the stand-in checks look at nothing in it.
 */
public class VariableSource
{
}
