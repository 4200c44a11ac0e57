// Stand-in for Jenkins core's jenkins.util.SystemProperties: reads Java system properties.
package jenkins.util;

/** Access to system properties. */
public final class SystemProperties {

    private SystemProperties() {}

    /** True when the property is set to "true". */
    public static boolean getBoolean(String name) {
        // Ignores servlet context parameters, unlike Jenkins.
        return Boolean.getBoolean(name);
    }
}
