// Stand-in for the host's API: only the members this plug-in calls.
package org.sonatype.nexus.common.io;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface InputStreamSupplier
{
  InputStream get() throws IOException;
}
