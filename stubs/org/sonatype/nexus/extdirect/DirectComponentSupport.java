// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.extdirect;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Base of components served over Ext.Direct.
 */
public abstract class DirectComponentSupport
    extends ComponentSupport
{
}
