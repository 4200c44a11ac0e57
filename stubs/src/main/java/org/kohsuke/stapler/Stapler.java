// Stand-in for Stapler's org.kohsuke.stapler.Stapler: the host's one servlet. It makes each request current,
// runs the HttpServletFilter extensions, then maps the URL onto Jenkins' objects and draws the host's own
// plain pages (root, job, run, fingerprint, system configuration).
package org.kohsuke.stapler;

import hudson.ExtensionList;
import hudson.Util;
import hudson.model.Action;
import hudson.model.DirectoryBrowserSupport;
import hudson.model.Job;
import hudson.model.RootAction;
import hudson.model.Run;
import hudson.security.AccessDeniedException;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;
import jenkins.util.HttpServletFilter;
import jenkins.util.VirtualFile;

import org.kohsuke.stapler.jelly.JellyView;
import org.kohsuke.stapler.verb.GET;

/** Dispatches every request. */
public class Stapler extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<StaplerRequest2> CURRENT = new ThreadLocal<>();

    /** The request being served on this thread, or null. */
    public static StaplerRequest2 getCurrentRequest2() {
        return CURRENT.get();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse rsp) throws IOException, ServletException {
        StaplerRequest2 req = new StaplerRequest2(request);
        StaplerRequest2 outer = CURRENT.get();
        CURRENT.set(req);
        try {
            // Filters see each request once; what they forward is dispatched directly.
            if (req.getDispatcherType() == DispatcherType.REQUEST) {
                for (HttpServletFilter filter : ExtensionList.lookup(HttpServletFilter.class)) {
                    if (filter.handle(req, rsp)) {
                        return;
                    }
                }
            }
            dispatch(req, rsp);
        } catch (AccessDeniedException e) {
            rsp.sendError(403, e.getMessage());
        } finally {
            CURRENT.set(outer);
        }
    }

    private void dispatch(StaplerRequest2 req, HttpServletResponse rsp) throws IOException, ServletException {
        String raw = req.getRequestURI().substring(req.getContextPath().length() + 1);
        String[] path = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8).split("/", -1);
        String rest = String.join("/", Arrays.copyOfRange(path, 1, path.length));
        Jenkins jenkins = Jenkins.get();
        req.addAncestor(jenkins);
        // Only these fixed routes and root actions are served; Stapler instead walks getters,
        // getDynamic and doX methods of any object the URL reaches.
        switch (path[0]) {
            case "" -> JellyView.send(rsp, JellyView.layout("Jenkins", rootPage(jenkins)));
            case "job" -> job(req, rsp, jenkins.getItem(path.length > 1 ? path[1] : ""), path);
            case "userContent" -> DirectoryBrowserSupport.serve(req, rsp,
                    VirtualFile.forFile(new File(jenkins.getRootDir(), "userContent")), rest);
            case "fingerprint" -> fingerprint(rsp, jenkins, path.length > 1 ? path[1] : "");
            // Jenkins serves a plugin's webapp folder here; this host runs from the project folder.
            case "plugin" -> DirectoryBrowserSupport.serve(req, rsp, VirtualFile.forFile(new File("src/main/webapp")),
                    rest.replaceFirst("^artifact-explorer/", ""));
            case "configure" -> configure(rsp);
            case "configSubmit" -> configSubmit(req, rsp);
            default -> {
                for (RootAction action : ExtensionList.lookup(RootAction.class)) {
                    if (action.getUrlName().equals(path[0])) {
                        action(req, rsp, action, path, 0);
                        return;
                    }
                }
                rsp.sendError(404);
            }
        }
    }

    private void job(StaplerRequest2 req, HttpServletResponse rsp, Job<?, ?> job, String[] path)
            throws IOException, ServletException {
        if (job == null) {
            rsp.sendError(404);
            return;
        }
        req.addAncestor(job);
        if (path.length == 2 || path.length == 3 && path[2].isEmpty()) {
            JellyView.send(rsp, JellyView.layout(job.getName(), jobPage(job)));
            return;
        }
        Run<?, ?> run = job.getBuild(path[2]);
        if (run == null) {
            rsp.sendError(404);
            return;
        }
        req.addAncestor(run);
        String rest = String.join("/", Arrays.copyOfRange(path, 3, path.length));
        if (rest.isEmpty()) {
            JellyView.send(rsp, JellyView.layout(job.getName() + " #" + run.getNumber(), runPage(run)));
        } else if ((rest + "/").startsWith("artifact/")) {
            DirectoryBrowserSupport.serve(req, rsp, run.getArtifactManager().root(),
                    rest.substring(Math.min(rest.length(), "artifact/".length())));
        } else {
            for (Action action : run.getAllActions()) {
                if (action.getUrlName().equals(path[3])) {
                    action(req, rsp, action, path, 3);
                    return;
                }
            }
            rsp.sendError(404);
        }
    }

    /** {@code <urlName>/} renders the action's index view; {@code <urlName>/<x>} calls its {@code doX}, binding each {@code @QueryParameter}. */
    private void action(StaplerRequest2 req, HttpServletResponse rsp, Action action, String[] path, int at)
            throws IOException, ServletException {
        req.addAncestor(action);
        String name = path.length > at + 1 ? path[at + 1] : "";
        if (path.length > at + 2) {
            rsp.sendError(404);
        } else if (name.isEmpty()) {
            JellyView.send(rsp, JellyView.render(action, "index"));
        } else {
            Method method = Arrays.stream(action.getClass().getMethods())
                    .filter(m -> m.getName().equals("do" + Character.toUpperCase(name.charAt(0)) + name.substring(1)))
                    .findFirst().orElse(null);
            if (method == null) {
                rsp.sendError(404);
            } else if (method.isAnnotationPresent(GET.class) && !req.getMethod().equals("GET")) {
                rsp.sendError(405);
            } else {
                Parameter[] parameters = method.getParameters();
                Object[] args = new Object[parameters.length];
                for (int i = 0; i < args.length; i++) {
                    if (parameters[i].isAnnotationPresent(QueryParameter.class)) {
                        // Only @QueryParameter arguments get values, each the raw String; Stapler
                        // also converts them to the parameter's type and injects the request,
                        // response and other known types, which stay null here.
                        args[i] = req.getParameter(parameters[i].getName());
                    }
                }
                Object answer = invoke(action, method, args);
                if (answer instanceof HttpResponse response) {
                    response.generateResponse(req, rsp, action);
                }
            }
        }
    }

    private static Object invoke(Object target, Method method, Object... args) throws IOException, ServletException {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // An exception that is itself an HttpResponse is rethrown here, where Stapler would
            // have it write the response.
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw new ServletException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        }
    }

    private static String rootPage(Jenkins jenkins) {
        StringBuilder body = new StringBuilder("<h1>Jenkins</h1><ul>");
        for (Job<?, ?> job : jenkins.getItems()) {
            body.append(link("/" + job.getUrl(), job.getName()));
        }
        return body + "</ul>";
    }

    private static String jobPage(Job<?, ?> job) {
        StringBuilder body = new StringBuilder("<h1>" + Util.escape(job.getName()) + "</h1><h2>Builds</h2><ul>");
        for (Run<?, ?> run : job.getBuilds()) {
            body.append(link("/" + run.getUrl(), "#" + run.getNumber() + " " + run.getResult()));
        }
        body.append("</ul>");
        Run<?, ?> last = job.getLastSuccessfulBuild();
        if (last != null && last.getHasArtifacts()) {
            body.append("<h2>Last Successful Artifacts</h2>")
                    .append(artifacts("/" + job.getUrl() + "lastSuccessfulBuild/", last.getArtifacts()));
        }
        return body.toString();
    }

    private static String runPage(Run<?, ?> run) {
        StringBuilder body = new StringBuilder("<ul id=\"tasks\">");
        for (Action action : run.getAllActions()) {
            if (action.getIconFileName() != null) {
                body.append(link("/" + run.getUrl() + action.getUrlName() + "/", action.getDisplayName()));
            }
        }
        body.append("</ul><h1>").append(Util.escape(run.getParent().getName())).append(" #").append(run.getNumber())
                .append(" ").append(run.getResult()).append("</h1>");
        if (run.getHasArtifacts()) {
            body.append("<h2>Build Artifacts</h2>").append(artifacts("/" + run.getUrl(), run.getArtifacts()));
        }
        return body.toString();
    }

    /** Each artifact links to {@code artifact/<path>}, followed by its fingerprint link. */
    private static String artifacts(String runUrl, List<String> paths) {
        StringBuilder list = new StringBuilder("<ul>");
        for (String path : paths) {
            String url = runUrl + "artifact/" + Util.rawEncode(path);
            list.append("<li><a href=\"").append(url).append("\">").append(Util.escape(path)).append("</a> <a href=\"")
                    .append(url).append("/*fingerprint*/\">fingerprint</a></li>");
        }
        return list + "</ul>";
    }

    /** Names the file whose MD5 this is, and the build that archived it. */
    private static void fingerprint(HttpServletResponse rsp, Jenkins jenkins, String md5) throws IOException {
        // Jenkins finds the MD5 in its stored fingerprint records and lists every build that used
        // the file; here each archived artifact of every build is hashed on each request and only
        // the first match is shown.
        for (Job<?, ?> job : jenkins.getItems()) {
            for (Run<?, ?> run : job.getBuilds()) {
                for (String path : run.getArtifacts()) {
                    VirtualFile file = run.getArtifactManager().root().child(path);
                    if (Util.getDigestOf(file.open()).equalsIgnoreCase(md5)) {
                        JellyView.send(rsp, JellyView.layout(file.getName(), "<h1>" + Util.escape(file.getName())
                                + "</h1><p>Archived by</p><ul>" + link("/" + run.getUrl(), job.getName() + " #"
                                + run.getNumber()) + "</ul>"));
                        return;
                    }
                }
            }
        }
        rsp.sendError(404);
    }

    /**
     * Jenkins checks permission before showing this page; no check is made here.
     */
    private static void configure(HttpServletResponse rsp) throws IOException {
        StringBuilder form = new StringBuilder("<h1>Configure System</h1><form method=\"post\" action=\"configSubmit\">");
        for (GlobalConfiguration configuration : GlobalConfiguration.all()) {
            form.append(JellyView.render(configuration, "config"));
        }
        JellyView.send(rsp, JellyView.layout("Configure System", form + "<button>Save</button></form>"));
    }

    /** Sets each {@link DataBoundSetter} from the form field of its property's name; an absent checkbox is false. */
    private static void configSubmit(StaplerRequest2 req, HttpServletResponse rsp) throws IOException, ServletException {
        // Jenkins checks permission before saving and binds a JSON form through each
        // configuration's configure method; here no permission is checked and setters are called
        // straight from plain form fields.
        if (!req.getMethod().equals("POST")) {
            rsp.sendError(405);
            return;
        }
        for (GlobalConfiguration configuration : GlobalConfiguration.all()) {
            for (Method setter : configuration.getClass().getMethods()) {
                if (setter.isAnnotationPresent(DataBoundSetter.class)) {
                    String name = setter.getName();
                    String value = req.getParameter(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                    Class<?> type = setter.getParameterTypes()[0];
                    if (type == boolean.class) {
                        invoke(configuration, setter, value != null);
                    } else if (value != null) {
                        invoke(configuration, setter, type == int.class ? Integer.valueOf(value.trim()) : value);
                    }
                }
            }
        }
        rsp.sendRedirect("configure");
    }

    private static String link(String url, String text) {
        return "<li><a href=\"" + Util.rawEncode(url) + "\">" + Util.escape(text) + "</a></li>";
    }
}
