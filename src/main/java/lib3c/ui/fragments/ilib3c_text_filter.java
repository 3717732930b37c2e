package lib3c.ui.fragments;

/**
 * An interface for fragment that can filter their content based on a non-case-sensitive text.
 *
 */
public interface ilib3c_text_filter {
    /**
     * Get the localized hint to display when no filter is defined.
     * 
     * @return the filter hint Android resource ID.
     */
    int getFilterHint();

    /**
     * Apply real-time filtering feature for a new filter text
     * 
     * @param text The new filter text.
     */
    void realTimeFilterView(String text);

    /**
     * Apply a filtering to the displayed view. Called when starting to show the fragment, or when
     * the filter text changes.
     *
     */
    void filterView();
}
