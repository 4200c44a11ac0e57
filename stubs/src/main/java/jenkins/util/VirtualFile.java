// Stand-in for Jenkins core's jenkins.util.VirtualFile, over java.io.File only.
package jenkins.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;

/** A file or folder. */
public final class VirtualFile {

    private final File file;

    private VirtualFile(File file) {
        this.file = file;
    }

    /** The file at that place. */
    public static VirtualFile forFile(File file) {
        return new VirtualFile(file);
    }

    /** The entry of that name (or relative path) in this folder. */
    public VirtualFile child(String name) {
        return new VirtualFile(new File(file, name));
    }

    /** The last name of the path. */
    public String getName() {
        return file.getName();
    }

    /** A file: URI. */
    public URI toURI() {
        return file.toURI();
    }

    /** Whether anything is there. */
    public boolean exists() throws IOException {
        return file.exists();
    }

    /** Whether it is a folder. */
    public boolean isDirectory() throws IOException {
        return file.isDirectory();
    }

    /** Whether it is a regular file. */
    public boolean isFile() throws IOException {
        return file.isFile();
    }

    /** Size in bytes. */
    public long length() throws IOException {
        return file.length();
    }

    /** Modification time in milliseconds. */
    public long lastModified() throws IOException {
        return file.lastModified();
    }

    /** Reads the file. */
    public InputStream open() throws IOException {
        return new FileInputStream(file);
    }

    /** The folder's entries; none for a file. */
    public VirtualFile[] list() throws IOException {
        File[] children = file.listFiles();
        List<VirtualFile> list = new ArrayList<>();
        for (File child : children == null ? new File[0] : children) {
            list.add(new VirtualFile(child));
        }
        return list.toArray(new VirtualFile[0]);
    }

    /** Relative "/"-separated paths of the files (not folders) below, matched by Ant patterns. */
    public Collection<String> list(String includes, String excludes, boolean useDefaultExcludes) throws IOException {
        List<String> paths = new ArrayList<>();
        if (!file.isDirectory()) {
            return paths;
        }
        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(file);
        // Jenkins splits includes and excludes at commas into several Ant patterns; here each
        // string is one pattern.
        scanner.setIncludes(new String[] {includes});
        if (excludes != null) {
            scanner.setExcludes(new String[] {excludes});
        }
        if (useDefaultExcludes) {
            scanner.addDefaultExcludes();
        }
        scanner.scan();
        for (String path : scanner.getIncludedFiles()) {
            paths.add(path.replace(File.separatorChar, '/'));
        }
        return paths;
    }
}
