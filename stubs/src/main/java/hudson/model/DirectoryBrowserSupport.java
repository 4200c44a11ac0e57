// Stand-in for Jenkins core's hudson.model.DirectoryBrowserSupport: the classic serving of artifacts and
// userContent, a file as it is and a folder as a plain list of links.
package hudson.model;

import hudson.Util;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;

import jenkins.util.VirtualFile;

import org.kohsuke.stapler.jelly.JellyView;

/** Serves the files under a root. */
public final class DirectoryBrowserSupport {

    private static final String FINGERPRINT = "/*fingerprint*/";

    private DirectoryBrowserSupport() {}

    /** Serves {@code path} under {@code root}; {@code <file>/*fingerprint*}{@code /} forwards to the file's fingerprint page. */
    public static void serve(HttpServletRequest req, HttpServletResponse rsp, VirtualFile root, String path)
            throws IOException, ServletException {
        if (path.endsWith(FINGERPRINT)) {
            VirtualFile file = root.child(path.substring(0, path.length() - FINGERPRINT.length()));
            if (file.isFile()) {
                req.getRequestDispatcher("/fingerprint/" + Util.getDigestOf(file.open()) + "/").forward(req, rsp);
            } else {
                rsp.sendError(404);
            }
            return;
        }
        VirtualFile target = root.child(path);
        if (target.isFile()) {
            String type = URLConnection.getFileNameMap().getContentTypeFor(target.getName());
            // No Content-Security-Policy header is set here, unlike Jenkins core, which adds one
            // to served files by default.
            rsp.setContentType(type != null ? type : "application/octet-stream");
            try (InputStream in = target.open()) {
                in.transferTo(rsp.getOutputStream());
            }
        } else if (!target.isDirectory()) {
            rsp.sendError(404);
        } else if (!req.getRequestURI().endsWith("/")) {
            // Links in the listing are relative to the folder.
            rsp.sendRedirect(req.getRequestURI() + "/");
        } else {
            VirtualFile[] children = target.list();
            Arrays.sort(children, Comparator.comparing(VirtualFile::getName));
            StringBuilder body = new StringBuilder("<h1>" + Util.escape("/" + path) + "</h1><ul>");
            for (VirtualFile child : children) {
                String name = child.getName() + (child.isDirectory() ? "/" : "");
                body.append("<li><a href=\"").append(Util.rawEncode(name)).append("\">").append(Util.escape(name))
                        .append("</a></li>");
            }
            JellyView.send(rsp, JellyView.layout(path, body + "</ul>"));
        }
    }
}
