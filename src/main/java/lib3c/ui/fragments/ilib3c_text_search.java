package lib3c.ui.fragments;

/**
 * An interface for fragments that can search their content based on a non-case-sensitive text.
 *
 */
public interface ilib3c_text_search {
    /**
     * Get the localized hint to display when no search is defined.
     * 
     * @return the search hint Android resource ID.
     */
    int getSearchHint();

    /**
     * Search the displayed view for the submitted text.
     * 
     * @param newText
     *            the lower-cased search text, or null if empty
     *
     */
    void searchView(String newText);
}
