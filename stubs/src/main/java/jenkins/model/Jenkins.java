// Stand-in for Jenkins core's jenkins.model.Jenkins: the root object over JENKINS_HOME, holding one instance of
// each @Extension class; main(home, port) is the start of the stand-in host, serving on 127.0.0.1 through Jetty.
package jenkins.model;

import hudson.Extension;
import hudson.model.Job;
import hudson.security.AccessControlled;
import hudson.security.Permission;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.kohsuke.stapler.Stapler;

/** The root object. */
public final class Jenkins implements AccessControlled {

    /** Reading anything at all. */
    public static final Permission READ = new Permission("Jenkins.READ");

    private static Jenkins instance;

    private final File rootDir;

    private final List<Object> extensions = new ArrayList<>();

    /** Becomes the current Jenkins over that home, then creates the extensions, which may read it. */
    public Jenkins(File rootDir) throws InstantiationException {
        this.rootDir = rootDir;
        instance = this;
        for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class)) {
            extensions.add(item.instance());
        }
    }

    /** The current Jenkins. */
    public static Jenkins get() {
        if (instance == null) {
            throw new IllegalStateException("Jenkins has not started");
        }
        return instance;
    }

    /** JENKINS_HOME. */
    public File getRootDir() {
        return rootDir;
    }

    /** One instance of each extension. */
    public List<Object> getExtensions() {
        return extensions;
    }

    /** The job of that name, or null. */
    public Job<?, ?> getItem(String name) {
        // Unlike Jenkins, which looks items up among those loaded and hides ones the user may not
        // read, this builds a new Job from any folder under jobs, with no permission check.
        File dir = new File(rootDir, "jobs/" + name);
        return dir.isDirectory() ? new Job<>(name, dir) : null;
    }

    /** Every job, by name. */
    public List<Job<?, ?>> getItems() {
        List<Job<?, ?>> jobs = new ArrayList<>();
        // Jenkins also leaves out items the user cannot read; every job folder is listed here.
        String[] names = new File(rootDir, "jobs").list();
        for (String name : names == null ? new String[0] : names) {
            if (getItem(name) != null) {
                jobs.add(getItem(name));
            }
        }
        jobs.sort((a, b) -> a.getName().compareTo(b.getName()));
        return jobs;
    }

    /** Starts Jenkins over {@code home} and serves it on 127.0.0.1 at {@code port} (0 for any free one). */
    public static Server start(File home, int port) throws Exception {
        new Jenkins(home);
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        // File names may hold "%", so an encoded "%25" in a path is allowed, as Jenkins allows it.
        server.getConnectors()[0].getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration()
                .setUriCompliance(UriCompliance.LEGACY);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(Stapler.class, "/");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** {@code Jenkins <JENKINS_HOME> <port>}. */
    public static void main(String[] args) throws Exception {
        Server server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Jenkins is running at http://127.0.0.1:" + server.getURI().getPort() + "/");
        server.join();
    }
}
