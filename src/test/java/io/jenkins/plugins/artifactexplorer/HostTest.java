/*
 * Exercises the plugin end to end over HTTP. start copies the sample tree under stubs/home into a
 * temporary JENKINS_HOME, adds a userContent folder whose name needs URL escaping, and boots one
 * server that all tests share. get sends no Accept header and browse asks for text/html, so tests
 * can see whether a URL answers with the explorer page or the classic listing. Because the server
 * and home are shared, the configuration test restarts the server and puts its settings back at
 * the end.
 */
package io.jenkins.plugins.artifactexplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin in the stand-in host, started on a copy of the sample JENKINS_HOME, as a browser or curl uses it. */
class HostTest {

    @TempDir
    static Path home;

    static Server server;

    @BeforeAll
    static void start() throws Exception {
        Path sample = Path.of("stubs/home");
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk visits each folder before its contents, so a folder is created before the
            // files inside it. The walk root maps to home itself, which already exists, and
            // REPLACE_EXISTING lets that copy pass.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, home.resolve(sample.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // This name holds a space, a plus and a percent sign, and the test at
        // /userContent/a%20b+%25/ expects it back as "a b+%".
        Files.createDirectories(home.resolve("userContent/a b+%"));
        // The server is started on port 0; request reads the port actually in use back from
        // server.getURI().
        server = Jenkins.start(home.toFile(), 0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // A default HttpClient does not follow redirects, so codes such as 302 reach the
        // assertions unchanged.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getURI().getPort() + path));
    }

    static String get(String path) throws Exception {
        return send(request(path)).body();
    }

    static String browse(String path) throws Exception {
        return send(request(path).header("Accept", "text/html")).body();
    }

    @Test
    void endpointsAnswerTheJsonEnvelope() throws Exception {
        String api = "/job/demo/1/artifact-explorer/";
        // The root listing must start with the data envelope and show docs as a directory. matches
        // needs the whole body to match, hence the trailing .*.
        assertTrue(get(api + "tree?path=").matches("\\{\"data\":\\{\"entries\":\\[\\{\"directory\":true.*\"name\":\"docs\".*"));
        // A path with .. comes back as the error envelope with the message Invalid path.
        assertEquals("{\"message\":\"Invalid path\",\"status\":\"error\"}", get(api + "tree?path=docs/.."));
        assertTrue(get(api + "searchIndex").contains("\"files\":[\"app.bin\",\"docs/guide/README.md\",\"docs/notes.txt\"]"));
        assertTrue(get(api + "preview?path=app.bin").contains("\"binary\":true"));
        // The JSON output writes the slash of </h1> as \/, so the expected text carries it
        // escaped.
        assertTrue(get(api + "preview?path=docs/guide/README.md").contains("\"renderedHtml\":\"<h1>Guide<\\/h1>"));
        assertTrue(get(api + "sha256?path=docs/notes.txt").contains("\"sha256\":\"84163480e456ae356a0e9b1fa0483f832ad55619539d48da35c4cfb57228268f\""));
        // The userContent explorer sits at a root URL and gives paths relative to userContent,
        // such as shared/hello.txt.
        assertTrue(get("/userContent-explorer/tree?path=shared").contains("\"path\":\"shared/hello.txt\""));
        // A POST to tree is expected to get 405.
        assertEquals(405, send(request(api + "tree").POST(HttpRequest.BodyPublishers.noBody())).statusCode());
    }

    @Test
    void withheldReadDeniesTheExplorer() throws Exception {
        // The property affects every request in the JVM until it is cleared, so the finally block
        // must clear it even when an assertion fails.
        System.setProperty("stubs.withheldPermissions", "Item.READ,Jenkins.READ");
        try {
            // The factory attaches no action to the run, so its explorer is not there at all.
            assertEquals(404, send(request("/job/demo/1/artifact-explorer/tree?path=")).statusCode());
            // The root explorer is still routed but refuses with 403.
            assertEquals(403, send(request("/userContent-explorer/searchIndex")).statusCode());
            // While read is withheld, the build page must have no explorer link.
            assertFalse(browse("/job/demo/1/").contains("<a href=\"/job/demo/1/artifact-explorer/\""));
        } finally {
            System.clearProperty("stubs.withheldPermissions");
        }
        // Once the property is cleared the link is back, while broken's build gets no link even
        // with every permission granted.
        assertTrue(browse("/job/demo/1/").contains("<a href=\"/job/demo/1/artifact-explorer/\""));
        assertFalse(browse("/job/broken/1/").contains("<a href=\"/job/broken/1/artifact-explorer/\""));
    }

    @Test
    void explorerPagesOpenAtTheirPathAndReplaceClassicFolders() throws Exception {
        // The page receives the explorer's own URL and the starting folder through data
        // attributes.
        String page = browse("/job/demo/1/artifact-explorer/?path=docs");
        assertTrue(page.contains("data-explorer-url=\"/job/demo/1/artifact-explorer/\"") && page.contains("data-initial-path=\"docs\""));
        // The userContent explorer points its file links at the classic /userContent/ URL.
        assertTrue(browse("/userContent-explorer/").contains("data-artifact-url=\"/userContent/\""));
        // A browser asking for a classic artifact folder gets the explorer opened at that folder
        // instead.
        assertTrue(browse("/job/demo/1/artifact/docs/guide/").contains("data-initial-path=\"docs/guide\""));
        // The path is decoded once: %20 becomes a space and %25 becomes %, while + stays a plus.
        assertTrue(browse("/userContent/a%20b+%25/").contains("data-initial-path=\"a b+%\""));
        // ?legacy=1, or a request without Accept: text/html, still gets the classic listing with
        // relative links.
        assertTrue(browse("/job/demo/1/artifact/docs/?legacy=1").contains("<a href=\"guide/\">"));
        assertTrue(get("/job/demo/1/artifact/docs/").contains("<a href=\"guide/\">"));
    }

    @Test
    void summaryScriptIsOnPagesWithArtifactsOnly() throws Exception {
        String script = "/plugin/artifact-explorer/summary.js";
        // The summary script is expected on a build and a job with artifacts and on fingerprint
        // pages. It must not appear where there are no artifacts or on the explorer page itself.
        assertTrue(browse("/job/demo/1/").contains(script));
        assertTrue(browse("/job/demo/").contains(script));
        assertTrue(browse("/job/demo/1/artifact/docs/notes.txt/*fingerprint*/").contains(script));
        assertTrue(browse("/fingerprint/a73c9ffd928c65ed4533d2e0f8d25393/").contains(script));
        assertFalse(browse("/job/broken/1/").contains(script));
        assertFalse(browse("/job/broken/").contains(script));
        assertFalse(browse("/job/demo/1/artifact-explorer/").contains(script));
    }

    @Test
    void configurationIsSavedAndReadAtTheNextStart() throws Exception {
        // The form leaves out replaceClassicBrowser, which turns it off, and maxEntries=0 is
        // expected to be clamped to 1.
        HttpResponse<String> saved = send(request("/configSubmit").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("maxEntries=0")));
        // The client does not follow redirects, so the 302 sent after saving is seen as it is.
        assertEquals(302, saved.statusCode());
        // Restarting on the same home shows that the values were written to disk and read back at
        // start.
        server.stop();
        server = Jenkins.start(home.toFile(), 0);
        assertTrue(browse("/configure").contains("<input type=\"number\" name=\"maxEntries\" value=\"1\">"));
        // With at most 1 entry allowed, the root listing, which holds more than one, comes back
        // truncated.
        assertTrue(get("/job/demo/1/artifact-explorer/tree?path=").contains("\"truncated\":true"));
        // With replacement off, even a browser gets the classic listing.
        assertTrue(browse("/job/demo/1/artifact/docs/").contains("<a href=\"guide/\">"));
        assertFalse(browse("/job/demo/1/").contains("summary.js"));
        // Restores replacement and a 5000-entry limit, which the other tests rely on when they run
        // after this one.
        send(request("/configSubmit").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("replaceClassicBrowser=on&maxEntries=5000")));
    }
}
