// Stand-in for Jenkins core's hudson.model.Run: a folder builds/<n> of a job, with its build.xml and archive/.
package hudson.model;

import hudson.ExtensionList;
import hudson.security.AccessControlled;
import hudson.security.Permission;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jenkins.model.ArtifactManager;
import jenkins.model.TransientActionFactory;

/** A build, read from its folder. */
public class Run<J, R> implements AccessControlled {

    /** Reading a build's artifacts, when checked on its own. */
    public static final Permission ARTIFACTS = new Permission("Run.ARTIFACTS");

    private static final Pattern RESULT = Pattern.compile("<result>(\\w+)</result>");

    private final Job<J, R> parent;

    private final int number;

    private final File rootDir;

    public Run(Job<J, R> parent, int number) {
        this.parent = parent;
        this.number = number;
        this.rootDir = new File(parent.getRootDir(), "builds/" + number);
    }

    /** The job. */
    public Job<J, R> getParent() {
        return parent;
    }

    /** The build number. */
    public int getNumber() {
        return number;
    }

    /** URL relative to the root, such as {@code job/demo/1/}. */
    public String getUrl() {
        return parent.getUrl() + number + "/";
    }

    /** The result that build.xml records; SUCCESS when it records none. */
    public String getResult() {
        try {
            Matcher m = RESULT.matcher(Files.readString(new File(rootDir, "build.xml").toPath()));
            if (m.find()) {
                return m.group(1);
            }
        } catch (IOException e) {
            // No build.xml: nothing recorded a failure.
        }
        // Here a missing build.xml or result counts as SUCCESS, whereas Jenkins core's getResult
        // returns a Result object, and null while the build runs.
        return "SUCCESS";
    }

    /** The build's archived artifacts, kept in its archive/ folder. */
    public ArtifactManager getArtifactManager() {
        return new ArtifactManager(new File(rootDir, "archive"));
    }

    /** Relative paths of the archived files, sorted. */
    public List<String> getArtifacts() {
        try {
            // Jenkins core's getArtifacts returns Run.Artifact objects, not path strings.
            List<String> paths = new ArrayList<>(getArtifactManager().root().list("**/*", null, false));
            paths.sort(null);
            return paths;
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Whether anything was archived. */
    public boolean getHasArtifacts() {
        return !getArtifacts().isEmpty();
    }

    /** The actions that the TransientActionFactory extensions attach to this build. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<Action> getAllActions() {
        // Only factory actions are collected here, in a modifiable list; Jenkins core's
        // getAllActions also includes the build's own actions and returns an unmodifiable list.
        List<Action> actions = new ArrayList<>();
        for (TransientActionFactory factory : ExtensionList.lookup(TransientActionFactory.class)) {
            if (factory.type().isInstance(this)) {
                actions.addAll(factory.createFor(this));
            }
        }
        return actions;
    }
}
