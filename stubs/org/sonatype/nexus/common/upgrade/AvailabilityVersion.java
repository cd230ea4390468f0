// Stand-in for the host's API: the schema version from which a task type is available.
package org.sonatype.nexus.common.upgrade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AvailabilityVersion
{
  String from();
}
