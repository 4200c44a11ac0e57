// Stand-in for Stapler's org.kohsuke.stapler.StaplerRequest2: the servlet request plus the objects its URL passed.
package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.ArrayList;
import java.util.List;

/** The request being served. */
public class StaplerRequest2 extends HttpServletRequestWrapper {

    private final List<Object> ancestors = new ArrayList<>();

    public StaplerRequest2(HttpServletRequest request) {
        super(request);
    }

    /** The nearest object of that type on the URL, or null. */
    public <T> T findAncestorObject(Class<T> type) {
        for (int i = ancestors.size() - 1; i >= 0; i--) {
            if (type.isInstance(ancestors.get(i))) {
                return type.cast(ancestors.get(i));
            }
        }
        return null;
    }

    /**
     * Only what the dispatcher adds is recorded, not every object Stapler traverses.
     */
    void addAncestor(Object object) {
        ancestors.add(object);
    }
}
