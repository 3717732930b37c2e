package lib3c.ui.fragments;

/**
 * An interface for fragment that can filter their content based on the app filtering role.
 *
 */
public interface ilib3c_app_filter {
    /**
     * Called when the app filter role changes, to re-build the displayed view.
     *
     */
    public abstract void updateFilteredView();
}
