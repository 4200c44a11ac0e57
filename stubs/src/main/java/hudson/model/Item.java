// Stand-in for Jenkins core's hudson.model.Item: the permission to see a job and its builds.
package hudson.model;

import hudson.security.Permission;

/** A job or folder. */
public interface Item {

    /** Reading a job and its builds. */
    Permission READ = new Permission("Item.READ");
}
