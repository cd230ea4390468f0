// Stand-in for the host's API: documents the states a method may be called in (not enforced here).
package org.sonatype.nexus.common.stateguard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Guarded
{
  State[] by();
}
