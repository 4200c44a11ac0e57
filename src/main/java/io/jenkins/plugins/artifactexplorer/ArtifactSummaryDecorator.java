package io.jenkins.plugins.artifactexplorer;

import hudson.Extension;
import hudson.model.Job;
import hudson.model.PageDecorator;
import hudson.model.Run;

import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;

/**
 * Contributes the artifact summary script when the classic directory browser has been replaced.
 *
 * <p>The decorator is guarded by the request attribute set by {@link ArtifactExplorerFilter}, so it
 * only renders on fingerprint pages and on run or job pages that have artifacts.
 */
@Extension
public final class ArtifactSummaryDecorator extends PageDecorator {

    /** Request attribute naming the page classification ({@link #KIND_FINGERPRINT} or {@link #KIND_SUMMARY}). */
    static final String PAGE_KIND_ATTRIBUTE = ArtifactSummaryDecorator.class.getName() + ".pageKind";
    
    /**
     * These values are written by ArtifactExplorerFilter and must match there.
     */
    static final String KIND_FINGERPRINT = "fingerprint";
    static final String KIND_SUMMARY = "summary";

    @Override
    public boolean isEnabled() {
        ExplorerConfiguration cfg = ExplorerConfiguration.get();
        if (cfg != null && !cfg.isReplaceClassicBrowser()) {
            return false;
        }
        StaplerRequest2 req = Stapler.getCurrentRequest2();
        if (req == null) {
            return false;
        }
        // The attribute exists only when the filter ran on this request with the classic browser
        // replaced.
        Object kind = req.getAttribute(PAGE_KIND_ATTRIBUTE);
        if (KIND_FINGERPRINT.equals(kind)) {
            return true;
        }
        if (KIND_SUMMARY.equals(kind)) {
            // On a run page, the run must have artifacts; on a job page, its last successful build.
            Run<?, ?> run = req.findAncestorObject(Run.class);
            if (run != null) {
                return run.getHasArtifacts();
            }
            Job<?, ?> job = req.findAncestorObject(Job.class);
            if (job != null) {
                // On a job page only the last successful build counts; artifacts of later failed
                // builds don't enable the script.
                Run<?, ?> lastSuccessful = job.getLastSuccessfulBuild();
                return lastSuccessful != null && lastSuccessful.getHasArtifacts();
            }
        }
        return false;
    }
}
