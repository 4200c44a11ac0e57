// Stand-in for Jenkins core's jenkins.model.GlobalConfigurationCategory: the group a configuration section is in.
package jenkins.model;

import hudson.Extension;
import hudson.ExtensionList;

/** A group of configuration sections. */
public abstract class GlobalConfigurationCategory {

    /** The registered category of that class. */
    public static <T extends GlobalConfigurationCategory> T get(Class<T> type) {
        return ExtensionList.lookup(GlobalConfigurationCategory.class).get(type);
    }

    /** Sections that belong to no other category. */
    @Extension
    public static class Unclassified extends GlobalConfigurationCategory {}
}
