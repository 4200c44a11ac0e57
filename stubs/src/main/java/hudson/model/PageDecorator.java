// Stand-in for Jenkins core's hudson.model.PageDecorator: adds its footer.jelly to every page.
package hudson.model;

/** An extension whose {@code footer} view ends every page where it is enabled. */
public abstract class PageDecorator {

    /** Whether the footer is added to the page being rendered. */
    public boolean isEnabled() {
        return true;
    }
}
