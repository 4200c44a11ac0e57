/*
 * Attaches an ArtifactExplorerAction to each run on demand, not stored with the run, and only for
 * users passing the same permission test as ArtifactExplorerAction.checkAccess.
 */
package io.jenkins.plugins.artifactexplorer;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.Functions;
import hudson.model.Action;
import hudson.model.Item;
import hudson.model.Run;

import java.util.Collection;
import java.util.Collections;

import jenkins.model.TransientActionFactory;

@Extension
public class ArtifactExplorerActionFactory extends TransientActionFactory<Run> {

    @Override
    public Class<Run> type() {
        return Run.class;
    }

    @Override
    @NonNull
    public Collection<? extends Action> createFor(Run target) {
        if (target == null) {
            return Collections.emptyList();
        }
        // Hiding the action keeps its link off the run page; the endpoints still check access
        // themselves.
        if (Functions.isArtifactsPermissionEnabled() ? !target.hasPermission(Run.ARTIFACTS)
                : !target.hasPermission(Item.READ)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new ArtifactExplorerAction(target));
    }
}
