// Stand-in for Jenkins' org.jenkinsci.Symbol (symbol-annotation, not served here): a short name for an extension.
package org.jenkinsci;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The extension's short names. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Symbol {

    /** The names. */
    String[] value();
}
