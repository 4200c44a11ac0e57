/*
 * Holds the global settings read by the filter, decorator and explorer endpoints: whether classic
 * directory pages are forwarded to the explorer, and the cap on listed entries. Values are loaded
 * when constructed and saved on each setter call.
 */
package io.jenkins.plugins.artifactexplorer;

import hudson.Extension;

import jenkins.model.GlobalConfiguration;
import jenkins.model.GlobalConfigurationCategory;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundSetter;

@Extension
@Symbol("artifactExplorer")
public final class ExplorerConfiguration extends GlobalConfiguration {

    /** Default cap on directory listings and the search index. */
    static final int DEFAULT_MAX_ENTRIES = 5000;

    /** Upper bound for the configured listing cap. */
    static final int HARD_MAX_ENTRIES = 100_000;

    private boolean replaceClassicBrowser = true;

    private int maxEntries = DEFAULT_MAX_ENTRIES;

    public ExplorerConfiguration() {
        load();
    }

    /**
     * Looks up the registered instance; the filter and decorator both allow for this returning
     * null.
     */
    public static ExplorerConfiguration get() {
        return GlobalConfiguration.all().get(ExplorerConfiguration.class);
    }

    @Override
    public GlobalConfigurationCategory getCategory() {
        return GlobalConfigurationCategory.get(GlobalConfigurationCategory.Unclassified.class);
    }

    public boolean isReplaceClassicBrowser() {
        return replaceClassicBrowser;
    }

    @DataBoundSetter
    public void setReplaceClassicBrowser(boolean replaceClassicBrowser) {
        this.replaceClassicBrowser = replaceClassicBrowser;
        save();
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    @DataBoundSetter
    public void setMaxEntries(int maxEntries) {
        // Clamps to 1..100000, so zero or a negative value gives 1 and 250000 gives 100000.
        this.maxEntries = Math.max(1, Math.min(maxEntries, HARD_MAX_ENTRIES));
        save();
    }
}
