/*
 * Checks ArtifactTree's static helpers against real files in a JUnit temporary folder: path
 * sanitizing, folder listings with a size limit, file previews and SHA-256 hashing. Each test
 * builds its tree through root, which wraps the folder as a VirtualFile.
 */
package io.jenkins.plugins.artifactexplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jenkins.util.VirtualFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArtifactTreeTest {

    @TempDir
    Path dir;

    /**
     * Each file's content is its own relative path, which gives it a known length, such as 9 bytes
     * for notes.txt. Parent folders are created first so nested names like c/z.txt work.
     */
    private VirtualFile root(String... files) throws Exception {
        for (String file : files) {
            Path path = dir.resolve("root/" + file);
            Files.createDirectories(path.getParent());
            Files.writeString(path, file);
        }
        return VirtualFile.forFile(dir.resolve("root").toFile());
    }

    @Test
    void sanitizeNormalizesAndRefusesTraversal() {
        // Leading, trailing and doubled slashes are expected to be dropped, so /a//b/ becomes a/b.
        // Parent and current-folder segments, NUL characters and backslashes must throw
        // IllegalArgumentException.
        assertEquals("a/b", ArtifactTree.sanitize("/a//b/"));
        for (String bad : List.of("a/../b", "./a", "a\0b", "a\\b")) {
            assertThrows(IllegalArgumentException.class, () -> ArtifactTree.sanitize(bad));
        }
    }

    @Test
    void childrenPutFoldersFirstCutAtTheLimitAndHideEscapingLinks() throws Exception {
        VirtualFile root = root("B.txt", "a.txt", "c/z.txt");
        // The link points outside root at secret.txt, and neither expected list below includes it.
        Files.writeString(dir.resolve("secret.txt"), "outside");
        Files.createSymbolicLink(dir.resolve("root/link.txt"), dir.resolve("secret.txt"));

        ArtifactTree.Listing<ArtifactTree.Entry> all = ArtifactTree.children(root, "", 10);
        // Expected order puts the folder c first, then files ignoring case, so a.txt comes before
        // B.txt although 'B' sorts before 'a' in plain string order.
        assertEquals(List.of("c", "a.txt", "B.txt"), all.items().stream().map(ArtifactTree.Entry::name).toList());
        assertFalse(all.truncated());
        // With a limit of 2, only two of the three visible entries come back and truncated is set.
        ArtifactTree.Listing<ArtifactTree.Entry> cut = ArtifactTree.children(root, "", 2);
        assertEquals(2, cut.items().size());
        assertTrue(cut.truncated());
        // Asking for the children of a file gives null rather than an empty listing.
        assertNull(ArtifactTree.children(root, "a.txt", 10));
        // allFiles flattens the tree into relative file paths in the same case-blind order.
        assertEquals(List.of("a.txt", "B.txt", "c/z.txt"), ArtifactTree.allFiles(root, 10).items());
    }

    @Test
    void previewReadsTextCutsBinaryAndMarkdown() throws Exception {
        VirtualFile root = root("notes.txt", "doc.MD");
        // app.bin holds a zero byte and is expected to be reported as binary with null text.
        Files.write(dir.resolve("root/app.bin"), new byte[] {'B', 0, 1});

        ArtifactTree.FilePreview text = ArtifactTree.preview(root, "notes.txt", 100);
        assertEquals("notes.txt", text.text());
        assertFalse(text.binary() || text.truncated());
        // notes.txt holds 9 bytes, so a limit of 4 keeps "note" and marks the preview truncated.
        ArtifactTree.FilePreview cut = ArtifactTree.preview(root, "notes.txt", 4);
        assertEquals("note", cut.text());
        assertTrue(cut.truncated());
        ArtifactTree.FilePreview binary = ArtifactTree.preview(root, "app.bin", 100);
        assertTrue(binary.binary());
        assertNull(binary.text());
        // The upper-case extension must still count as Markdown, and the raw script tag must come
        // back escaped in renderedHtml.
        Files.writeString(dir.resolve("root/doc.MD"), "# Title\n\n<script>x</script>");
        String html = ArtifactTree.preview(root, "doc.MD", 100).renderedHtml();
        assertTrue(html.contains("<h1>Title</h1>") && html.contains("&lt;script&gt;"), html);
    }

    @Test
    void sha256HashesAndRefusesLargeFiles() throws Exception {
        VirtualFile root = root("abc");
        Files.writeString(dir.resolve("root/abc"), "abc");
        // The three bytes abc hash to the expected value. A limit equal to the file size is
        // accepted, and one byte less throws TooLargeException.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ArtifactTree.sha256(root, "abc", 3));
        assertThrows(ArtifactTree.TooLargeException.class, () -> ArtifactTree.sha256(root, "abc", 2));
    }
}
