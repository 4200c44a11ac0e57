package io.jenkins.plugins.artifactexplorer;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.DirectoryBrowserSupport;
import hudson.model.Run;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import jenkins.util.SystemProperties;
import jenkins.util.VirtualFile;

public final class ArtifactTree {

    /**
     * This is the same system property core's DirectoryBrowserSupport reads; setting it also turns
     * off symlink filtering here.
     */
    private static final String ALLOW_SYMLINK_ESCAPE =
            DirectoryBrowserSupport.class.getName() + ".allowSymlinkEscape";

    private ArtifactTree() {}

    /**
     * One entry on a tree page.
     */
    public record Entry(String name, String path, boolean directory, long size, long lastModified) {}

    /**
     * A listing page with a flag indicating whether entries were cut off by the entry cap.
     */
    public record Listing<T>(List<T> items, boolean truncated) {}

    /**
     * A file-preview page. {@link #text()} / {@link #renderedHtml()} are either a String or {@code null}.
     */
    public record FilePreview(
            String name,
            String path,
            long size,
            long lastModified,
            boolean binary,
            boolean truncated,
            @CheckForNull String text,
            @CheckForNull String renderedHtml
    ) {
        /** Text body; {@code null} when the file is binary. */
        @CheckForNull
        public String text() {
            return text;
        }

        /** HTML rendering; {@code null} when the file is binary or not markdown. */
        @CheckForNull
        public String renderedHtml() {
            return renderedHtml;
        }
    }

    /**
     * Validates a relative path and returns a normalized form for Jenkins.
     *
     * <p>Rejects path segments like {@code .} or {@code ..} (traversal) instead of silently
     * resolving them.
     *
     * @param raw the raw path from the request; {@code null} or empty means the root
     * @return a clean, forward-slash-separated relative path with no leading/trailing slash
     * @throws IllegalArgumentException if the path contains a forbidden segment or character
     */
    @NonNull
    public static String sanitize(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // NUL and backslash are rejected outright; a backslash could act as a separator on
        // Windows.
        if (raw.indexOf(0) >= 0 || raw.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Illegal character in path");
        }
        StringBuilder out = new StringBuilder();
        // Empty segments from leading, trailing or doubled slashes are dropped: "/a//b/" gives
        // "a/b".
        for (String segment : raw.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            // The segment is rejected rather than resolved, so "a/../b" throws instead of becoming
            // "b".
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Illegal path segment: " + segment);
            }
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(segment);
        }
        return out.toString();
    }

    /**
     * Resolves symbolic links through the real path and checks whether a {@link VirtualFile} points
     * outside the artifact root. When the root cannot be resolved, or the {@code allowSymlinkEscape}
     * property is set, every path is treated as inside the root.
     */
    private static final class SymlinkGuard {

        @CheckForNull
        private final Path realRoot;

        SymlinkGuard(VirtualFile root) {
            Path real = null;
            try {
                // When the property is set or the root is missing, realRoot stays null and
                // escapes() is always false.
                if (!SystemProperties.getBoolean(ALLOW_SYMLINK_ESCAPE) && root != null && root.exists()) {
                    real = realPath(root);
                }
            } catch (IOException e) {
                real = null;
            }
            realRoot = real;
        }

        @CheckForNull
        private static Path realPath(VirtualFile file) {
            URI uri = file.toURI();
            // A non-file URI gives null, which at root level turns the guard off.
            if (!"file".equals(uri.getScheme())) {
                return null;
            }
            try {
                // toRealPath follows every link and fails for missing targets or broken links.
                return Path.of(uri).toRealPath();
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        boolean escapes(VirtualFile file) {
            if (realRoot == null) {
                return false;
            }
            Path real = realPath(file);
            // With a resolved root, a path whose real path can't be found counts as escaping and
            // is hidden. Path.startsWith compares whole name elements, so "/rootX" is not inside
            // "/root".
            return real == null || !real.startsWith(realRoot);
        }
    }

    /** Resolves a sanitized relative path against the artifact root. */
    private static VirtualFile resolve(VirtualFile root, String sanitizedPath) {
        // Segments are already sanitized, so child() never sees "." or "..".
        VirtualFile current = root;
        if (!sanitizedPath.isEmpty()) {
            for (String segment : sanitizedPath.split("/")) {
                current = current.child(segment);
            }
        }
        return current;
    }

    /**
     * Lists the direct children of a directory under the run's artifacts.
     *
     * <p>Symbolic links that resolve outside the artifact root are skipped (see the
     * {@code allowSymlinkEscape} property). Listings larger than {@code limit} are truncated.
     */
    public static Listing<Entry> children(Run<?, ?> run, String path, int limit) throws IOException {
        return children(run.getArtifactManager().root(), path, limit);
    }

    /**
     * Variant for an arbitrary root, such as the {@code userContent} folder.
     *
     * @throws IllegalArgumentException if {@code path} contains a forbidden segment
     */
    public static Listing<Entry> children(@CheckForNull VirtualFile root, String path, int limit) throws IOException {
        String clean = sanitize(path);
        if (root == null || !root.exists() || !root.isDirectory()) {
            // Under a missing root, the root itself lists as empty and any deeper path returns
            // null.
            return clean.isEmpty() ? new Listing<>(new ArrayList<>(), false) : null;
        }
        SymlinkGuard guard = new SymlinkGuard(root);
        VirtualFile dir = resolve(root, clean);
        // The directory itself is checked as well as each child, so a symlinked directory pointing
        // outside can't be listed.
        if (!dir.isDirectory() || guard.escapes(dir)) {
            return null;
        }
        List<Entry> entries = new ArrayList<>();
        for (VirtualFile child : dir.list()) {
            if (guard.escapes(child)) {
                continue;
            }
            boolean isDir = child.isDirectory();
            String childPath = clean.isEmpty() ? child.getName() : clean + "/" + child.getName();
            entries.add(new Entry(child.getName(), childPath, isDir, isDir ? 0 : child.length(),
                    child.lastModified()));
        }
        // reversed() puts directories (true) first. Names are compared lower-cased with
        // Locale.ROOT, so the order doesn't depend on the default locale.
        entries.sort(Comparator.comparing(Entry::directory).reversed()
                .thenComparing(e -> e.name().toLowerCase(Locale.ROOT)));
        boolean truncated = entries.size() > limit;
        // The cap is applied after sorting, so the entries kept are the first in display order.
        // The sublist is copied into a fresh list.
        return new Listing<>(truncated ? new ArrayList<>(entries.subList(0, limit)) : entries, truncated);
    }

    /**
     * Lists every file under the artifact root, as relative paths.
     *
     */
    public static Listing<String> allFiles(Run<?, ?> run, int limit) throws IOException {
        return allFiles(run.getArtifactManager().root(), limit);
    }

    /**
     * Variant for an arbitrary root, such as the {@code userContent} folder.
     */
    public static Listing<String> allFiles(@CheckForNull VirtualFile root, int limit) throws IOException {
        if (root == null || !root.exists() || !root.isDirectory()) {
            return new Listing<>(new ArrayList<>(), false);
        }
        SymlinkGuard guard = new SymlinkGuard(root);
        Collection<String> all = root.list("**/*", null, false);
        if (all.isEmpty()) {
            return new Listing<>(new ArrayList<>(), false);
        }
        List<String> sorted = new ArrayList<>(all.size());
        for (String file : all) {
            // Each path is resolved and symlink-checked on its own before it is counted toward the
            // cap.
            if (!guard.escapes(resolve(root, file))) {
                sorted.add(file);
            }
        }
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        boolean truncated = sorted.size() > limit;
        return new Listing<>(truncated ? new ArrayList<>(sorted.subList(0, limit)) : sorted, truncated);
    }

    /**
     * Returns a preview of the file at {@code path}, or {@code null} if it is not a readable file.
     *
     * @param maxBytes largest text prefix to load
     */
    @CheckForNull
    public static FilePreview preview(Run<?, ?> run, String path, int maxBytes) throws IOException {
        return preview(run.getArtifactManager().root(), path, maxBytes);
    }

    /**
     * Variant for an arbitrary root, such as the {@code userContent} folder.
     */
    @CheckForNull
    public static FilePreview preview(@CheckForNull VirtualFile root, String path, int maxBytes) throws IOException {
        String clean = sanitize(path);
        VirtualFile file = resolveReadableFile(root, clean);
        if (file == null) {
            return null;
        }
        long size = file.length();
        long lastModified = file.lastModified();
        // A negative maxBytes acts as 0, giving empty text and truncated true for any non-empty
        // file.
        int cap = Math.max(0, maxBytes);
        byte[] buf;
        try (InputStream in = file.open()) {
            // One byte past the cap is read, so truncation is detected even when length()
            // understates. A cap of 131072 reads up to 131073.
            buf = in.readNBytes(cap + 1);
        } catch (IOException e) {
            // A read failure is reported as "not a readable file".
            return null;
        }
        boolean truncated = buf.length > cap || size > cap;
        int len = Math.min(buf.length, cap);
        // Lookahead of 2^13 for the binary detection
        int checkLen = Math.min(len, 1 << 13);
        boolean binary = false;
        for (int i = 0; i < checkLen; i++) {
            if (buf[i] == 0) {
                binary = true;
                break;
            }
        }
        // Invalid UTF-8 sequences decode to replacement characters instead of failing.
        String text = binary ? null : new String(buf, 0, len, StandardCharsets.UTF_8);
        String renderedHtml = binary || text == null || !MarkdownRenderer.isMarkdownPath(clean)
                ? null
                : MarkdownRenderer.render(text);
        return new FilePreview(file.getName(), clean, size, lastModified, binary, truncated, text, renderedHtml);
    }

    /** Thrown when the file exceeds the SHA-256 computation limit. */
    public static final class TooLargeException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public TooLargeException(long size, long limit) {
            super("File is " + size + " bytes, limit is " + limit + " bytes");
        }
    }

    /**
     * Resolves {@code clean} to a readable file, or {@code null} when it is missing, not a
     * regular file, or escapes through a symbolic link. Empty path (the root) is not a file.
     */
    @CheckForNull
    private static VirtualFile resolveReadableFile(@CheckForNull VirtualFile root, String clean) throws IOException {
        // The empty path names the root, which is never a file.
        if (clean.isEmpty() || root == null || !root.exists() || !root.isDirectory()) {
            return null;
        }
        SymlinkGuard guard = new SymlinkGuard(root);
        VirtualFile file = resolve(root, clean);
        // isFile() is false for directories and missing paths alike.
        if (!file.isFile() || guard.escapes(file)) {
            return null;
        }
        return file;
    }

    /**
     * Computes the lower-case hex SHA-256 of the file at {@code path}.
     *
     * @param maxBytes files larger than this raise {@link TooLargeException}
     */
    @CheckForNull
    public static String sha256(Run<?, ?> run, String path, long maxBytes) throws IOException {
        return sha256(run.getArtifactManager().root(), path, maxBytes);
    }

    /**
     * Variant for an arbitrary root, such as the {@code userContent} folder.
     */
    @CheckForNull
    public static String sha256(@CheckForNull VirtualFile root, String path, long maxBytes) throws IOException {
        VirtualFile file = resolveReadableFile(root, sanitize(path));
        if (file == null) {
            return null;
        }
        long size = file.length();
        // Size is checked before opening, so an oversized file reads no bytes. With a 1 GiB limit,
        // a 1073741825-byte file throws.
        if (size > maxBytes) {
            throw new TooLargeException(size, maxBytes);
        }
        try (InputStream in = file.open()) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Reading in 8 KiB chunks keeps memory use constant whatever the file size.
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) {
                md.update(buf, 0, r);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (IOException e) {
            // An I/O failure mid-read returns null, the same as a missing file.
            return null;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
