package io.jenkins.plugins.artifactexplorer;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Extension;
import hudson.Functions;
import hudson.model.Action;
import hudson.model.Item;
import hudson.model.RootAction;
import hudson.model.Run;
import hudson.util.HttpResponses;

import java.io.File;
import java.io.IOException;

import jenkins.model.Jenkins;
import jenkins.util.VirtualFile;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.verb.GET;

/**
 * Action that contributes the artifact explorer page and its JSON endpoints.
 *
 * <p>Access checks are centralised in {@link #checkAccess()}, which every data endpoint calls.
 */
public class ArtifactExplorerAction implements Action {

    /** Request attribute carrying the initial path from the classic-directory filter to {@link #getInitialPath()}. */
    static final String PATH_ATTRIBUTE = ArtifactExplorerAction.class.getName() + ".path";

    /** Largest prefix of a text file returned to the preview panel. */
    static final int MAX_PREVIEW_BYTES = 128 * 1024;

    /** Largest file for which {@link #doSha256} computes a digest. */
    static final long MAX_SHA256_BYTES = 1024L * 1024L * 1024L;

    /** The run whose artifacts are browsed, or {@code null} for the core {@code userContent} root. */
    @CheckForNull
    private final Run<?, ?> run;

    /**
     * A null run selects the core userContent root; only UserContentExplorerAction passes null.
     */
    public ArtifactExplorerAction(@CheckForNull Run<?, ?> run) {
        this.run = run;
    }

    @CheckForNull
    public Run<?, ?> getRun() {
        return run;
    }

    /**
     * Returns the run this action belongs to; permission checks are enforced by {@link #checkAccess()}.
     */
    @Restricted(NoExternalUse.class)
    @CheckForNull
    public Run<?, ?> getObject() {
        // This returns the run without checking permissions, so views reach data only through
        // endpoints that call checkAccess.
        return getRun();
    }

    @Override
    public String getIconFileName() {
        // A null icon hides the sidebar link for runs without artifacts, but the URL still
        // resolves and every endpoint still runs checkAccess.
        return run != null && run.getHasArtifacts() ? "symbol-cube" : null;
    }

    @Override
    public String getDisplayName() {
        return Messages.ArtifactExplorerAction_DisplayName();
    }

    @Override
    public String getUrlName() {
        // Must match the "/artifact-explorer/" forward target built in ArtifactExplorerFilter.
        return "artifact-explorer";
    }

    /**
     * Initial path for the page, taken from the {@link #PATH_ATTRIBUTE request attribute} when the
     * classic-directory path filter forwarded the request, else from the {@code path} query parameter.
     */
    public String getInitialPath() {
        StaplerRequest2 req = Stapler.getCurrentRequest2();
        // Outside a Stapler request there is nothing to read, so the page opens at the root.
        if (req == null) {
            return "";
        }
        Object forwarded = req.getAttribute(PATH_ATTRIBUTE);
        // A path forwarded by the filter wins over the query parameter.
        String raw = forwarded != null ? forwarded.toString() : req.getParameter("path");
        try {
            return ArtifactTree.sanitize(raw);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Context-relative URL of the build's page, or of the Jenkins home page at the {@code userContent} root. */
    public String getBuildUrl() {
        StaplerRequest2 req = Stapler.getCurrentRequest2();
        // Outside a request the context prefix is empty. For example, "/jenkins" and "job/foo/12/"
        // give "/jenkins/job/foo/12/".
        String ctx = req != null ? req.getContextPath() : "";
        if (run == null) {
            return ctx + "/";
        }
        return ctx + "/" + run.getUrl();
    }

    /** Context-relative URL of the artifact directory root. */
    public String getArtifactRootUrl() {
        StaplerRequest2 req = Stapler.getCurrentRequest2();
        String ctx = req != null ? req.getContextPath() : "";
        if (run == null) {
            return ctx + "/userContent/";
        }
        return ctx + "/" + run.getUrl() + "artifact/";
    }

    /** Context-relative URL of this explorer's root. */
    public String getExplorerRootUrl() {
        StaplerRequest2 req = Stapler.getCurrentRequest2();
        String ctx = req != null ? req.getContextPath() : "";
        if (run == null) {
            return ctx + "/" + getUrlName() + "/";
        }
        return ctx + "/" + run.getUrl() + getUrlName() + "/";
    }

    /** Configured cap on listings returned by {@link #doTree} and {@link #doSearchIndex}. */
    public int getMaxEntries() {
        return ExplorerConfiguration.get().getMaxEntries();
    }

    /** The artifact root: the run's archived artifacts, or the {@code userContent} folder for the core root. */
    @CheckForNull
    protected VirtualFile root() {
        if (run != null) {
            // Some artifact managers may return no root; ArtifactTree treats a null root as empty.
            return run.getArtifactManager().root();
        }
        // The userContent folder under the Jenkins root directory.
        return VirtualFile.forFile(new File(Jenkins.get().getRootDir(), "userContent"));
    }

    /**
     * Checks that the current user may view the explorer for this {@link #run}: the {@link Run#ARTIFACTS}
     * permission when {@link Functions#isArtifactsPermissionEnabled() granular permissions are enabled},
     * otherwise {@link Item#READ}; or {@link Jenkins#READ} for the core {@code userContent} root. Must
     * be called by every data endpoint.
     */
    protected void checkAccess() {
        // checkPermission throws AccessDeniedException, which aborts the request before any file
        // is touched.
        if (run == null) {
            Jenkins.get().checkPermission(Jenkins.READ);
            return;
        }
        if (Functions.isArtifactsPermissionEnabled()) {
            run.checkPermission(Run.ARTIFACTS);
        } else {
            run.checkPermission(Item.READ);
        }
    }

    /**
     * Returns one page of entries under a directory: directories first, then alphabetic. {@code path}
     * is the same relative path the page URL carries (empty for the root).
     */
    @GET
    public HttpResponse doTree(@QueryParameter String path) throws IOException {
        // Keep this first, so a denied user learns nothing about which paths exist.
        checkAccess();
        ArtifactTree.Listing<ArtifactTree.Entry> listing;
        try {
            listing = ArtifactTree.children(root(), path, getMaxEntries());
        } catch (IllegalArgumentException e) {
            // sanitize throws for ".", "..", NUL or backslash.
            return HttpResponses.errorJSON("Invalid path");
        }
        // Null covers a non-directory, a symlink escaping the root, or a non-empty path under a
        // missing root.
        if (listing == null) {
            return HttpResponses.errorJSON("Not a directory");
        }
        JSONArray items = new JSONArray();
        for (ArtifactTree.Entry e : listing.items()) {
            JSONObject o = new JSONObject();
            o.put("name", e.name());
            o.put("path", e.path());
            o.put("directory", e.directory());
            // Directories always report size 0.
            o.put("size", e.size());
            o.put("lastModified", e.lastModified());
            items.add(o);
        }
        JSONObject data = new JSONObject();
        data.put("entries", items);
        // Tells the client the listing hit the maxEntries cap and is incomplete.
        data.put("truncated", listing.truncated());
        return HttpResponses.okJSON(data);
    }

    /** Lists every file under the artifact root, as relative paths, for the quick-open search. */
    @GET
    public HttpResponse doSearchIndex() throws IOException {
        checkAccess();
        ArtifactTree.Listing<String> listing = ArtifactTree.allFiles(root(), getMaxEntries());
        JSONObject data = new JSONObject();
        data.put("files", JSONArray.fromObject(listing.items()));
        data.put("truncated", listing.truncated());
        return HttpResponses.okJSON(data);
    }

    /** Returns the preview of a single file: metadata, binary detection, and a bounded text body. */
    @GET
    public HttpResponse doPreview(@QueryParameter String path) throws IOException {
        checkAccess();
        ArtifactTree.FilePreview preview;
        try {
            // The text prefix is capped at 131072 bytes.
            preview = ArtifactTree.preview(root(), path, MAX_PREVIEW_BYTES);
        } catch (IllegalArgumentException e) {
            return HttpResponses.errorJSON("Invalid path");
        }
        if (preview == null) {
            return HttpResponses.errorJSON("Not a file");
        }
        JSONObject data = new JSONObject();
        data.put("name", preview.name());
        data.put("path", preview.path());
        data.put("size", preview.size());
        data.put("lastModified", preview.lastModified());
        data.put("binary", preview.binary());
        data.put("truncated", preview.truncated());
        // Text is absent for binary files, and renderedHtml is present only for markdown paths.
        if (preview.text() != null) {
            data.put("text", preview.text());
        }
        if (preview.renderedHtml() != null) {
            data.put("renderedHtml", preview.renderedHtml());
        }
        return HttpResponses.okJSON(data);
    }

    /**
     * Computes the SHA-256 of a file. Guarded by the same permission check as the rest of the
     * explorer endpoints and rejects files above {@link #MAX_SHA256_BYTES} with an error.
     */
    @GET
    public HttpResponse doSha256(@QueryParameter String path) throws IOException {
        checkAccess();
        String hash;
        try {
            // The limit is 1073741824 bytes.
            hash = ArtifactTree.sha256(root(), path, MAX_SHA256_BYTES);
        } catch (IllegalArgumentException e) {
            return HttpResponses.errorJSON("Invalid path");
        } catch (ArtifactTree.TooLargeException e) {
            // This message hard-codes the limit and must change together with MAX_SHA256_BYTES.
            return HttpResponses.errorJSON("File is too large to hash (limit 1 GiB)");
        }
        if (hash == null) {
            // Null is also returned when reading fails, so read errors show as "Not a file".
            return HttpResponses.errorJSON("Not a file");
        }
        JSONObject data = new JSONObject();
        data.put("sha256", hash);
        return HttpResponses.okJSON(data);
    }

    /** Root-level explorer for the core {@code userContent} folder, exposed as a top-level action. */
    @Extension
    public static final class UserContentExplorerAction extends ArtifactExplorerAction implements RootAction {

        public UserContentExplorerAction() {
            // A null run makes checkAccess require Jenkins.READ and makes root() use userContent.
            super(null);
        }

        @Override
        public String getIconFileName() {
            // No link is shown; the page is reached by URL or by the filter's forward.
            return null;
        }

        @Override
        public String getDisplayName() {
            return Messages.UserContentExplorerAction_DisplayName();
        }

        @Override
        public String getUrlName() {
            // Must match the "/userContent-explorer/" forward target in ArtifactExplorerFilter.
            return "userContent-explorer";
        }
    }
}
