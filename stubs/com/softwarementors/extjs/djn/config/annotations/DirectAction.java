// Stand-in for the host's API (Ext.Direct annotations): only the members this plug-in calls.
package com.softwarementors.extjs.djn.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the Ext.Direct action a class serves.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DirectAction
{
  String action();
}
