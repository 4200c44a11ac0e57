// Stand-in for Jenkins core's hudson.Extension: marks a class that the host creates once; SezPoz indexes it at compile time.
package hudson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.java.sezpoz.Indexable;

/** Marks an extension, found by the host through SezPoz's index. */
@Indexable(type = Object.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Extension {}
