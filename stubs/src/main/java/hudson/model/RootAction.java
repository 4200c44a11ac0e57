// Stand-in for Jenkins core's hudson.model.RootAction: an action at the root URL, registered as an extension.
package hudson.model;

/** An action reachable at {@code /<urlName>/}. */
public interface RootAction extends Action {}
