// Stand-in for Stapler's org.kohsuke.stapler.DataBoundSetter: a setter that the configuration form binds.
package org.kohsuke.stapler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a setter bound from the submitted form field of the property's name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DataBoundSetter {}
