// Stand-in for Jenkins core's hudson.security.AccessControlled. There are no users here: every permission
// is granted unless the system property stubs.withheldPermissions names it (such as "Item.READ,Run.ARTIFACTS").
package hudson.security;

import java.util.Arrays;

/** An object guarded by permissions. */
public interface AccessControlled {

    /** Whether the current user has the permission. */
    default boolean hasPermission(Permission permission) {
        return !Arrays.asList(System.getProperty("stubs.withheldPermissions", "").split(","))
                .contains(permission.toString());
    }

    /** Throws {@link AccessDeniedException} unless the current user has the permission. */
    default void checkPermission(Permission permission) {
        if (!hasPermission(permission)) {
            throw new AccessDeniedException("Missing permission " + permission);
        }
    }
}
