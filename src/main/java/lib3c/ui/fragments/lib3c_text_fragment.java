/*
 * A SearchView listener that routes typed, submitted and closed text to its owning fragment,
 * either as a filter or as a search. In filter mode a submit lowercases the text, puts it in the
 * shared static filterText, the fragment's currentFilterText and a per-screen entry keyed by the
 * activity's screen id, records it in the searches table, then calls filterView; closing clears
 * those same values. In search mode a submit records the text and passes it to searchView.
 * Suggestion callbacks copy the adapter's stored string into the view. setView must be called
 * before any submit or suggestion callback, since they use view.
 */
package lib3c.ui.fragments;

import android.util.Log;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import lib3c.ui.activities.ilib3c_activity_id;
import lib3c.ui.utils.db.lib3c_searches_table;
import lib3c.ui.utils.db.lib3c_searches_table_adapter;
import lib3c.ui.widgets.lib3c_search_view;

public class lib3c_text_fragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
    private final lib3c_fragment fragment;
    private lib3c_search_view view;
    /**
     * True sends text to ilib3c_text_filter calls, false to ilib3c_text_search; the fragment is
     * cast without a check, so it must implement the matching interface.
     */
    private final boolean filter;

    /**
     * Create a new search listener
     *
     * @param fragment the fragment receiving the search or filter text
     * @param filter true to filter, false to search
     */
    lib3c_text_fragment(lib3c_fragment fragment, boolean filter) {
        this.fragment = fragment;
        this.filter = filter;
    }

    void setView(lib3c_search_view view) {
        this.view = view;
    }

    @Override
    public boolean onClose() {
        Log.v("3c.ui", "Search/filter onClose()");
        if (filter) {
            // With no active filter there is nothing to clear; returning false keeps SearchView's
            // default close behaviour.
            if (lib3c_fragment.filterText == null)
                return false;

            lib3c_fragment.filterText = null;
            fragment.currentFilterText = null;
            FragmentActivity activity = fragment.getActivity();
            if (activity instanceof ilib3c_activity_id) {
                String id = ((ilib3c_activity_id)activity).getScreenId();
                if (id != null) {
                    Log.v("3c.ui", "Clearing filter information from screen id " + id);
                    // Null is stored for this screen so its saved filter is cleared too.
                    lib3c_fragment.filterTexts.put(id, null);
                }
            }
            ((ilib3c_text_filter)fragment).filterView();
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        if (filter) {
            // Example: "CPU" becomes "cpu"; an empty submission becomes null, meaning no filter.
            lib3c_fragment.filterText = text.length() != 0 ? text.toLowerCase(Locale.getDefault()) : null;
            fragment.currentFilterText = lib3c_fragment.filterText;
            FragmentActivity activity = fragment.getActivity();
            if (activity instanceof ilib3c_activity_id) {
                String id = ((ilib3c_activity_id)activity).getScreenId();
                if (id != null) {
                    Log.v("3c.ui", "Saving filter information " + lib3c_fragment.filterText + " from screen id " + id);
                    lib3c_fragment.filterTexts.put(id, lib3c_fragment.filterText);
                    lib3c_searches_table searches = new lib3c_searches_table(fragment.getApplicationContext());
                    // storeSearchString reports whether the stored history changed, and only then
                    // is the view told about the screen id.
                    boolean changed = searches.storeSearchString(id, lib3c_fragment.filterText);
                    searches.close();
                    if (changed)
                        view.change(id);
                }
            }
            ((ilib3c_text_filter)fragment).filterView();
            view.clearFocus();
        } else {
            FragmentActivity activity = fragment.getActivity();
            if (activity instanceof ilib3c_activity_id) {
                String id = ((ilib3c_activity_id)activity).getScreenId();
                if (id != null) {
                    Log.v("3c.ui", "Saving search information " + text + " from screen id " + id);
                    lib3c_searches_table searches = new lib3c_searches_table(fragment.getApplicationContext());
                    // History gets toLowerCase() without a locale, while searchView gets the
                    // Locale.getDefault() form, or null for empty text.
                    boolean changed = searches.storeSearchString(id, text.toLowerCase());
                    searches.close();
                    if (changed)
                        view.init(id);
                }
            }
            ((ilib3c_text_search)fragment).searchView(text.length() != 0 ? text.toLowerCase(Locale.getDefault()) : null);
        }
        // True marks the submit as handled, so SearchView takes no default action of its own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        Log.w("3c.ui", "New filter: " + text);
        if (fragment instanceof ilib3c_text_filter) {
            ((ilib3c_text_filter)fragment).realTimeFilterView(text);
        }
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        lib3c_searches_table_adapter adapter = (lib3c_searches_table_adapter)view.getSuggestionsAdapter();
        String text = adapter.getString(position);
        // False only fills the field; onSuggestionClick passes true, which also submits and so
        // reaches onQueryTextSubmit.
        view.setQuery(text, false);
        return true;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        lib3c_searches_table_adapter adapter = (lib3c_searches_table_adapter)view.getSuggestionsAdapter();
        String text = adapter.getString(position);
        view.setQuery(text, true);
        return true;
    }
}
