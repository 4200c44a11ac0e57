// Stand-in for Jenkins core's hudson.ExtensionList: the host's extensions of one type.
package hudson;

import java.util.ArrayList;

import jenkins.model.Jenkins;

/** The extensions of one type, one instance each. */
public class ExtensionList<T> extends ArrayList<T> {

    /** The current Jenkins' extensions that are instances of {@code type}. */
    public static <T> ExtensionList<T> lookup(Class<T> type) {
        ExtensionList<T> list = new ExtensionList<>();
        for (Object extension : Jenkins.get().getExtensions()) {
            if (type.isInstance(extension)) {
                list.add(type.cast(extension));
            }
        }
        return list;
    }

    /** The extension of the given class, or {@code null}. */
    public <U extends T> U get(Class<U> type) {
        for (T extension : this) {
            // Subclasses match here too; Jenkins core's get matches the exact class only.
            if (type.isInstance(extension)) {
                return type.cast(extension);
            }
        }
        return null;
    }
}
