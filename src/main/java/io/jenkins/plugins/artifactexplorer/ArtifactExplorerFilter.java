package io.jenkins.plugins.artifactexplorer;

import hudson.Extension;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jenkins.util.HttpServletFilter;

/**
 * Forwards classic artifact and {@code userContent} directory pages to the explorer, and marks run,
 * job and fingerprint pages for the {@link ArtifactSummaryDecorator}.
 */
@Extension
public class ArtifactExplorerFilter implements HttpServletFilter {

    /**
     * Group 1 is the run URL and group 2 the directory, with its trailing slash.
     * "/job/a/job/b/42/artifact/x/y/" gives "/job/a/job/b/42" and "x/y/". Only paths ending in "/"
     * with no "*" in any segment match, so file URLs keep classic handling.
     */
    static final Pattern DIRECTORY_REQUEST = Pattern.compile(
            "^((?:/(?:view|job)/[^/]+)+/(?:\\d+|last[A-Za-z]*Build))/artifact/((?:[^/*]+/)*)$");

    /** Directory requests under the core {@code userContent} folder. */
    static final Pattern USER_CONTENT_DIRECTORY_REQUEST = Pattern.compile(
            "^/userContent/((?:[^/*]+/)*)$");

    /** Run and job summary pages, where the artifact summary decorator applies. */
    static final Pattern SUMMARY_PAGE_REQUEST =
            Pattern.compile("^(?:/(?:view|job)/[^/]+)+(?:|/(?:\\d+|last[A-Za-z]*Build))/?$");

    /** Fingerprint pages, for the size/SHA-256 summary. */
    static final Pattern FINGERPRINT_PAGE_REQUEST =
            Pattern.compile("^(?:/fingerprint/[a-fA-F0-9]+|/.+/\\*fingerprint\\*)/?$");

    /**
     * Handles browser GET requests only; {@code ?legacy=1} keeps the classic directory browser.
     */
    @Override
    public boolean handle(HttpServletRequest req, HttpServletResponse rsp) throws IOException, ServletException {
        // Non-browser requests and ?legacy=1 fall through to the classic handler untouched.
        if (!isBrowserGet(req) || "1".equals(req.getParameter("legacy"))) {
            return false;
        }
        ExplorerConfiguration config = ExplorerConfiguration.get();
        if (config == null || !config.isReplaceClassicBrowser()) {
            return false;
        }
        // Stripping the context path lets the patterns match "/job/..." under any prefix.
        String path = req.getRequestURI().substring(req.getContextPath().length());
        Matcher m = DIRECTORY_REQUEST.matcher(path);
        if (m.matches()) {
            // Pass the decoded directory path on as the explorer's initial path.
            req.setAttribute(ArtifactExplorerAction.PATH_ATTRIBUTE, decode(m.group(2)));
            // A server-side forward, so the browser keeps the classic URL.
            RequestDispatcher dispatcher = req.getRequestDispatcher(m.group(1) + "/artifact-explorer/");
            if (dispatcher == null) {
                // Without a dispatcher, the classic browser serves the request.
                return false;
            }
            dispatcher.forward(req, rsp);
            return true;
        }
        Matcher uc = USER_CONTENT_DIRECTORY_REQUEST.matcher(path);
        if (uc.matches()) {
            // Pass the decoded directory path on as the explorer's initial path.
            req.setAttribute(ArtifactExplorerAction.PATH_ATTRIBUTE, decode(uc.group(1)));
            RequestDispatcher dispatcher = req.getRequestDispatcher("/userContent-explorer/");
            if (dispatcher == null) {
                return false;
            }
            dispatcher.forward(req, rsp);
            return true;
        }
        if (FINGERPRINT_PAGE_REQUEST.matcher(path).matches()) {
            req.setAttribute(ArtifactSummaryDecorator.PAGE_KIND_ATTRIBUTE, ArtifactSummaryDecorator.KIND_FINGERPRINT);
        } else if (SUMMARY_PAGE_REQUEST.matcher(path).matches()) {
            req.setAttribute(ArtifactSummaryDecorator.PAGE_KIND_ATTRIBUTE, ArtifactSummaryDecorator.KIND_SUMMARY);
        }
        // Always false after marking, so normal page rendering continues and the decorator reads
        // the attribute.
        return false;
    }

    private static boolean isBrowserGet(HttpServletRequest req) {
        if (!"GET".equals(req.getMethod())) {
            return false;
        }
        String accept = req.getHeader("Accept");
        // Clients that don't ask for text/html, such as scripts, keep the classic response.
        return accept != null && accept.contains("text/html");
    }

    /** Decodes a URL path; "+" is first escaped so it stays literal. Returns "" for malformed input. */
    private static String decode(String rawPath) {
        try {
            // Without the escape, URLDecoder turns "+" into a space. "a+b%20c/" gives "a+b c/".
            return URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed escapes such as "%zz" open the root.
            return "";
        }
    }
}
