// Stand-in for Jenkins core's jenkins.model.ArtifactManager: a build's artifacts, kept in its archive/ folder.
package jenkins.model;

import java.io.File;

import jenkins.util.VirtualFile;

/** Where a build's artifacts are kept. */
public class ArtifactManager {

    private final File archiveDir;

    /**
     * Jenkins core's ArtifactManager is abstract; this one is constructed directly.
     */
    public ArtifactManager(File archiveDir) {
        this.archiveDir = archiveDir;
    }

    /** The root folder of the artifacts. */
    public VirtualFile root() {
        return VirtualFile.forFile(archiveDir);
    }
}
