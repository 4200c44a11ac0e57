/*
 * Supplies localized display names for two actions by looking up keys in a resource bundle tied to
 * this class. Each key has two accessors: one formats the text at once, and the underscored one
 * returns a Localizable that resolves it later.
 */
package io.jenkins.plugins.artifactexplorer;

import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * Shared by every accessor, so all lookups read the one bundle found for this class.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String ArtifactExplorerAction_DisplayName() {
        return holder.format("ArtifactExplorerAction.DisplayName");
    }

    /**
     * Defers the lookup, so the text is resolved for whatever locale applies when it is shown.
     */
    public static org.jvnet.localizer.Localizable _ArtifactExplorerAction_DisplayName() {
        return new org.jvnet.localizer.Localizable(holder, "ArtifactExplorerAction.DisplayName");
    }

    public static String UserContentExplorerAction_DisplayName() {
        return holder.format("UserContentExplorerAction.DisplayName");
    }

    public static org.jvnet.localizer.Localizable _UserContentExplorerAction_DisplayName() {
        return new org.jvnet.localizer.Localizable(holder, "UserContentExplorerAction.DisplayName");
    }

}
