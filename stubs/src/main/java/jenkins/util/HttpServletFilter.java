// Stand-in for Jenkins core's jenkins.util.HttpServletFilter: an extension that sees every request first.
package jenkins.util;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/** Runs before the URL is dispatched. */
public interface HttpServletFilter {

    /** Returns true when it has answered the request itself. */
    boolean handle(HttpServletRequest req, HttpServletResponse rsp) throws IOException, ServletException;
}
