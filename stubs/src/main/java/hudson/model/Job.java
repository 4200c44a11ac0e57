// Stand-in for Jenkins core's hudson.model.Job: a folder JENKINS_HOME/jobs/<name> and the builds under its builds/.
package hudson.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A job, read from its folder. */
public class Job<J, R> {

    private final String name;

    private final File rootDir;

    public Job(String name, File rootDir) {
        this.name = name;
        this.rootDir = rootDir;
    }

    /** The job's name. */
    public String getName() {
        return name;
    }

    /** The job's folder. */
    public File getRootDir() {
        return rootDir;
    }

    /** URL relative to the root, such as {@code job/demo/}. */
    public String getUrl() {
        return "job/" + name + "/";
    }

    /** The builds, newest first. */
    public List<Run<J, R>> getBuilds() {
        List<Run<J, R>> builds = new ArrayList<>();
        String[] numbers = new File(rootDir, "builds").list();
        for (String number : numbers == null ? new String[0] : numbers) {
            if (number.matches("\\d+")) {
                builds.add(new Run<>(this, Integer.parseInt(number)));
            }
        }
        builds.sort(Comparator.comparingInt(Run<J, R>::getNumber).reversed());
        return builds;
    }

    /** A build by number, or by the permalinks {@code lastBuild} and {@code lastSuccessfulBuild}; else null. */
    public Run<J, R> getBuild(String id) {
        for (Run<J, R> build : getBuilds()) {
            // Here lastBuild matches the first, newest build, whereas Jenkins core's getBuild
            // matches a build id only, not permalink names.
            if (id.equals("lastBuild") || id.equals(Integer.toString(build.getNumber()))) {
                return build;
            }
        }
        return id.equals("lastSuccessfulBuild") ? getLastSuccessfulBuild() : null;
    }

    /** The newest build whose result is SUCCESS, or null. */
    public Run<J, R> getLastSuccessfulBuild() {
        for (Run<J, R> build : getBuilds()) {
            if (build.getResult().equals("SUCCESS")) {
                return build;
            }
        }
        return null;
    }
}
