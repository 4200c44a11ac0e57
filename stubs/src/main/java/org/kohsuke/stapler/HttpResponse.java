// Stand-in for Stapler's org.kohsuke.stapler.HttpResponse: a web method's answer that writes itself.
package org.kohsuke.stapler;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/** Writes the response. */
public interface HttpResponse {

    /** Writes this answer; {@code node} is the object whose web method returned it. */
    void generateResponse(StaplerRequest2 req, HttpServletResponse rsp, Object node) throws IOException, ServletException;
}
