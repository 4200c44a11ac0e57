// Stand-in for Jenkins core's hudson.Functions: the one helper the plugin calls.
package hudson;

import jenkins.util.SystemProperties;

/** Helpers for views and permission choices. */
public final class Functions {

    private Functions() {}

    /** Whether Run.ARTIFACTS is checked on its own, as the system property turns on. */
    public static boolean isArtifactsPermissionEnabled() {
        return SystemProperties.getBoolean("hudson.security.ArtifactsPermission");
    }
}
