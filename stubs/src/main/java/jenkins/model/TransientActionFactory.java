// Stand-in for Jenkins core's jenkins.model.TransientActionFactory: an extension that attaches actions to objects.
package jenkins.model;

import hudson.model.Action;

import java.util.Collection;

/** Attaches actions to every object of {@link #type()}. */
public abstract class TransientActionFactory<T> {

    /** The objects this factory serves. */
    public abstract Class<T> type();

    /** The actions for one object. */
    public abstract Collection<? extends Action> createFor(T target);
}
