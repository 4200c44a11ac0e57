/*
 * Tests the plugin's classes directly, without HTTP: each test builds a Jenkins over a temporary
 * home. Permissions are withheld through system properties, and grantAll clears them after every
 * test so that none leaks into the next.
 */
package io.jenkins.plugins.artifactexplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Action;
import hudson.model.Run;
import hudson.security.AccessDeniedException;

import java.nio.file.Files;
import java.nio.file.Path;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {

    @TempDir
    Path home;

    @AfterEach
    void grantAll() {
        System.clearProperty("stubs.withheldPermissions");
        System.clearProperty("hudson.security.ArtifactsPermission");
    }

    @Test
    void configurationClampsAndPersists() throws Exception {
        new Jenkins(home.toFile());
        ExplorerConfiguration config = new ExplorerConfiguration();
        // Values are clamped into 1..100000, so 0 becomes 1 and 250000 becomes 100000. A fresh
        // instance reading those values shows that each setter saved at once.
        config.setMaxEntries(0);
        assertEquals(1, config.getMaxEntries());
        config.setMaxEntries(250_000);
        config.setReplaceClassicBrowser(false);
        ExplorerConfiguration reloaded = new ExplorerConfiguration();
        assertEquals(100_000, reloaded.getMaxEntries());
        assertFalse(reloaded.isReplaceClassicBrowser());
    }

    @Test
    void factoryOffersTheExplorerOnlyWithPermission() throws Exception {
        // Build 1 archives a.txt, while build 2 has a folder but no archive and so no artifacts.
        Files.createDirectories(home.resolve("jobs/j/builds/1/archive"));
        Files.writeString(home.resolve("jobs/j/builds/1/archive/a.txt"), "a");
        Files.createDirectories(home.resolve("jobs/j/builds/2"));
        new Jenkins(home.toFile());
        Run<?, ?> withArtifacts = Jenkins.get().getItem("j").getBuild("1");
        ArtifactExplorerActionFactory factory = new ArtifactExplorerActionFactory();

        // A build with artifacts gets the symbol-cube icon. One without still gets an action, but
        // with a null icon, so no sidebar link.
        assertEquals("symbol-cube", ((Action) factory.createFor(withArtifacts).iterator().next()).getIconFileName());
        assertNull(((Action) factory.createFor(Jenkins.get().getItem("j").getBuild("2")).iterator().next())
                .getIconFileName());
        // The action is created before anything is withheld, which shows that its endpoints check
        // permission again on each call instead of relying on the factory.
        ArtifactExplorerAction action = new ArtifactExplorerAction(withArtifacts);
        System.setProperty("stubs.withheldPermissions", "Item.READ");
        assertTrue(factory.createFor(withArtifacts).isEmpty());
        assertThrows(AccessDeniedException.class, () -> action.doSha256("a.txt"));
        // Once Run.ARTIFACTS is checked on its own, withholding only Item.READ no longer hides the
        // explorer. Withholding Run.ARTIFACTS then hides it and refuses doTree.
        System.setProperty("hudson.security.ArtifactsPermission", "true");
        assertEquals(1, factory.createFor(withArtifacts).size());
        System.setProperty("stubs.withheldPermissions", "Run.ARTIFACTS");
        assertTrue(factory.createFor(withArtifacts).isEmpty());
        assertThrows(AccessDeniedException.class, () -> action.doTree(""));
    }
}
