// Stand-in for Jenkins core's hudson.model.Action: an object attached to a page under its URL name.
package hudson.model;

/** Something reachable at {@code <owner>/<urlName>/}, with a sidebar link when it has an icon. */
public interface Action {

    /** The sidebar icon, or {@code null} for no link. */
    String getIconFileName();

    /** The link's text. */
    String getDisplayName();

    /** The URL segment under the owner. */
    String getUrlName();
}
