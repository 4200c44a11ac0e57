// Stand-in for the exception Jenkins core's checkPermission throws; the host answers it with 403.
package hudson.security;

/** A permission check failed. */
public class AccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String message) {
        super(message);
    }
}
