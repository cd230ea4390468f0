// Stand-in for the host's API (org.sonatype.goodies): only what this plug-in calls.
package org.sonatype.goodies.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ComponentSupport
{
  protected final Logger log = LoggerFactory.getLogger(getClass());
}
