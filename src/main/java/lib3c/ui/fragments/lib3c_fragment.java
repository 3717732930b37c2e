package lib3c.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import lib3c.apps.lib3c_app_info;
import lib3c.lib3c_2;
import lib3c.os.lib3c_task;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.activities.ilib3c_activity_help;
import lib3c.ui.activities.ilib3c_activity_id;
import lib3c.ui.activities.lib3c_activity_fragment_tab;
import lib3c.ui.lib3c_ui;
import lib3c.ui.utils.db.lib3c_searches_table;
import lib3c.ui.utils.db.lib3c_searches_table_adapter;
import lib3c.ui.utils.lib3c_ui_utils;
import lib3c.ui.widgets.lib3c_search_view;

/**
 * Common helper class for Android Fragments. By default, supports coordinations with tabbed views
 */
@SuppressWarnings("UnusedReturnValue")
public class lib3c_fragment extends Fragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, ilib3c_activity_help {

    /**
     * Ordinals are persisted in UI preferences and the saved bundle, so reordering or inserting
     * values changes what restored ordinals mean.
     */
    public enum AppFilter {
        All, 
        User, 
        System
        }

    /**
     * The default view this fragment inflates.
     */
    public ViewGroup vg;

    /**
     * The key prefix used by the UI preferences to store the current fragment app filters. The
     * value of each key will be the ordinal of the AppFilter enum.
     */
    protected final String PREFSKEY_APP_FILTER = "appFilter";

    /**
     * The stored filter texts, indexed by screen id.
     */
    public static HashMap<String, String> filterTexts = new HashMap<>();

    /**
     * The current filter text
     */
    public static String filterText = null;

    /**
     * key used to save and restore (transient) filter text in bundle
     */
    private final String FILTER_TEXT = "filterText";
    /**
     * Bundle key holding the AppFilter ordinal, restored in onViewStateRestored().
     */
    public static final String FILTER_TYPE = "filterType";

    /**
     * The application context, to not have to call getActivity.getApplicationContext() all the time
     */
    private Context appContext;

    /**
     * Set this flag when onShown() could not complete yet, so it gets called again from onResume().
     * Initial value should be false to support postponed onshow load on startup.
     */
    public boolean call_onshow = false;

    /**
     * Set when the fragment is shown, reset when hidden or when the view is re-inflated.
     */
    protected boolean shown = false;

    /**
     * Set this to true when re-inflating the view and implementations need to update their stuff
     * via their onPostExecute().
     */
    public boolean need_update = true;
    
    /**
     * Last filter text applied to the view; compared by reference with the shared filterText in
     * onShown() to detect a change.
     */
    protected String currentFilterText = null;

    /**
     * Current app filter; excludeApp() hides apps that do not match it.
     */
    protected AppFilter  filterTypes = AppFilter.All;

    /**
     * The job pool we use in the app. Subclasses should add the tasks they launch, and fragment,
     * if destroyed, will cancel all running jobs.
     */
    private final HashMap<lib3c_task<?, ?, ?>, Exception> running_ui_tasks = new HashMap<>();

    private lib3c_search_view searchView = null;
    private lib3c_search_view filterView = null;

    /**
     * Get the default filter value for the fragment.
     */
    protected AppFilter defaultAppFilter() {
        return AppFilter.All;
    }

    public boolean isFinishing() {
        Activity activity = getActivity();
        return (activity == null || activity.isFinishing());
    }

    /**
     * Get the application context, if present, else the global 3c lib application context
     */
    public Context getApplicationContext() {
        if (appContext == null) {
            appContext = getActivity();
            if (appContext != null) {
                appContext = appContext.getApplicationContext();
            }
        }
        if (appContext == null) {
            appContext = lib3c_2.getAppContext();
        }
        return appContext;
    }

    /**
     * Update fragment title
     * 
     * @param title the new title
     */
    public void setFragmentTitle(String title) {
        // Status var
        final lib3c_activity_fragment_tab activity = (lib3c_activity_fragment_tab) getActivity();
        if (activity != null) {
            activity.setFragmentTitle(this, title);
        }
    }

    /**
     * Remember that we need to clean-up if leaving the fragment.
     *
     * @param task - task to add to sync clean-up pool
     */
    public void addUITask(lib3c_task<?, ?, ?> task) {
        // The Exception captures the stack trace at registration, so a task still registered after
        // it finished can be logged with where it was added.
        running_ui_tasks.put(task, new Exception());
    }

    /**
     * Clean-up: remove task after it has stopped, to stop keeping a reference to a big fragment.
     *
     * @param task task to remove.
     */
    public void removeUITask(lib3c_task<?, ?, ?> task) {
        running_ui_tasks.remove(task);
    }

    /**
     * Clean-up: cancel all remaining UI-bound tasks
     */
    public void cancelUITasks() {
        //
        // Cancel all background tasks.
        //
        HashMap<lib3c_task<?, ?, ?>, Exception> tmp = new HashMap<>(running_ui_tasks);
        // Working on a copy and clearing the pool first means tasks that call removeUITask() while
        // being cancelled do not modify the map being iterated.
        running_ui_tasks.clear();
        
        if (tmp.size() != 0) {
            Set<lib3c_task<?, ?, ?>> tasks = tmp.keySet();
            for (lib3c_task<?, ?, ?> task : tasks) {
                if (task != null) {
                    if (task.getStatus() != lib3c_task.Status.FINISHED) {
                        try {
                            // Cancel without interrupting; a failure on one task is logged and
                            // does not stop the others from being cancelled.
                            task.cancel(false);
                        }
                        catch (Exception e) {
                            Log.e("3c.ui", "Cannot cancel task", e);
                        }
                    }
                    else {
                        // A finished task still in the pool was never removed by its owner; log it
                        // with the stack captured in addUITask().
                        Exception e = tmp.get(task);
                        Log.w("3c.ui", "Leaked task " + task, e);
                    }
                }
            }
        }
    }

    /**
     * Create the fragment.
     */
    public lib3c_fragment() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onAttach(android.content.Context)
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // Cache the application context at attach time so getApplicationContext() works even after
        // the activity is gone.
        this.appContext = context.getApplicationContext();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference key is per fragment tag, e.g. "appFilter_apps" for tag "apps"; the stored
        // value indexes AppFilter.values(), so a value outside 0..2 throws.
        filterTypes = AppFilter.values()[lib3c_settings.getUIPrefs(PREFSKEY_APP_FILTER + "_" + getTag(), defaultAppFilter().ordinal())];
        // Needed so onCreateOptionsMenu() is called to add the filter, search and app-filter
        // items.
        setHasOptionsMenu(true);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Remember filter text
        outState.putString(FILTER_TEXT, filterText);
        // Saved alongside the shared filter text so a re-created fragment keeps the same app
        // filter.
        outState.putInt(FILTER_TYPE, filterTypes.ordinal());
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onViewStateRestored(android.os.Bundle)
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        
        // Restore saved view state, if any
        if (savedInstanceState != null) {
            filterText = savedInstanceState.getString(FILTER_TEXT);
            // Falls back to ordinal 0 (All) when the bundle has no filter type.
            filterTypes = AppFilter.values()[savedInstanceState.getInt(FILTER_TYPE)];
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return vg;
    }

    /**
     * Cycle the app filter (all, user, system) when the app filter menu item is selected.
     * 
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter_app) {
            // Cycle order is All, User, System, then back to All; the new value is persisted under
            // the same per-tag key read in onCreate().
            switch (filterTypes) {
                case All:
                    filterTypes = AppFilter.User;
                    break;
                case User:
                    filterTypes = AppFilter.System;
                    break;
                case System:
                    filterTypes = AppFilter.All;
                    break;
            }
            lib3c_settings.setUIPrefs(PREFSKEY_APP_FILTER + "_" + getTag(), filterTypes.ordinal());
            Log.w("3c.ui", "New app filter " + PREFSKEY_APP_FILTER + "_" + getTag() + ": " + filterTypes);
            
            // The menu is rebuilt so the icon tint and title reflect the new filter.
            invalidateOptionsMenu();
            updateFilteredView();
            
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Is this fragment visible for the user.
     *
     * @return true or false
     */
    public boolean isShown() {
        return shown;
    }

    /**
     * Mark the fragment as shown if its view and activity are available, else set call_onshow so
     * it gets called again later. Also restores the screen filter text and applies it if changed.
     */
    public void onShown() {
        Log.v("3c.ui", getClass().getSimpleName() + ".onShown() - " + shown + " - " + call_onshow + " - " + vg + " - " + getActivity());
        // Only counted as shown when both the view and activity exist; otherwise onResume()
        // retries through call_onshow.
        if (vg != null && getActivity() != null) {
            shown = true;
            call_onshow = false;
        } else {
            call_onshow = true;
        }
        
        Activity activity = getActivity();
        if (activity instanceof ilib3c_activity_id) {
            String screenId = ((ilib3c_activity_id) activity).getScreenId();
            if (screenId != null) {
                // Each screen id keeps its own filter text; a screen with no entry yields null,
                // clearing the filter.
                filterText = filterTexts.get(screenId);
            }
            Log.v("3c.ui", "Retrieved filter information " + filterText + " from screen id " + screenId);
        }
        
        // Reference comparison on purpose: any new string instance from the map or a submit
        // triggers a re-filter, and null to null does not.
        if (currentFilterText != filterText) {
            Log.v("3c.ui", "Text filter changed, updating view with " + filterText);
            currentFilterText = filterText;
            if (this instanceof ilib3c_text_filter) {
                ((ilib3c_text_filter)this).filterView();
            }
        }
        if (this instanceof ilib3c_text_filter || this instanceof ilib3c_text_search) {
            // Rebuild the menu so the filter and search views show this screen's text.
            invalidateOptionsMenu();
        }
    }

    /**
     * Clear shown flag when the fragment gets hidden.
     */
    public void onHidden() {
        shown = false;

        Log.d("3c.ui", getClass().getSimpleName() + ".onHidden()");

        // Clear search view focus, if any
        if (searchView != null) {
            searchView.clearFocus();
        }

        // Clear filter view focus, if any
        if (filterView != null) {
            filterView.clearFocus();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        // When in-app feedback takes over, onShown() is skipped; super.onResume() must still run
        // in every branch or the framework throws.
        if (lib3c_ui_utils.handleInAppsFeedback(getActivity())) {
            super.onResume();
            return;
        }
        
        // Do not show this fragment if its parent fragment is not shown
        Fragment parentFragment = getParentFragment();
        if ((parentFragment instanceof lib3c_parent_fragment)) {
            // A child of a hidden parent stays unshown; it is shown once the parent is shown and
            // the child resumes again.
            if (!((lib3c_parent_fragment)parentFragment).shown) {
                super.onResume();
                return;
            }
        }

        if (!shown && call_onshow) {
            onShown();
        }

        super.onResume();
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // Release suggestion cursors with the view, since onCreateOptionsMenu() creates new ones
        // each time.
        clearSuggestionCursorSearch();
        clearSuggestionCursorFilter();

        super.onDestroyView();
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Tasks are cancelled before the fragment goes away so none deliver results to a dead
        // fragment.
        cancelUITasks();
        if (getActivity() != null) {
            // super.onDestroy() is only called with an attached activity, and its exceptions are
            // swallowed.
            try {
                super.onDestroy();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * When leaving the window, remember to kill/close the suggestion cursor, or risk leak.
     */
    private void clearSuggestionCursorSearch() {
        if (searchView != null) {
            Log.d("3c.ui", "clearSuggestionCursor_search(" + this + ")");
            searchView.release();
        }
    }

    /**
     * When leaving the window, remember to kill/close the suggestion cursor, or risk leak.
     */
    private void clearSuggestionCursorFilter() {
        if (filterView != null) {
            Log.d("3c.ui", "clearSuggestionCursor_filter(" + this + ")");
            filterView.release();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onContextItemSelected(android.view.MenuItem)
     */
    public boolean onMenuItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * androidx.fragment.app.Fragment#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        Log.v("3c.ui", getClass().getSimpleName() + ".onContextItemSelected()");
        // Every fragment in a tabbed activity receives the context item; only the shown one
        // handles it, the others return false so dispatch continues.
        if (!isShown()) {
            return false;
        }

        // Only the visible fragment handles the context menu
        Log.d("3c.ui", getClass().getSimpleName() + ".onContextItemSelected() - visible, calling onMenuItemSelected");
        return onMenuItemSelected(item);
    }

    /**
     * Replace the current fragment view content with a newly inflated layout, e.g. after a
     * configuration change. Sets <code>need_update</code> to true and refreshes the menu.
     */
    protected void updateView(int id) {
        Log.v("3c.ui", getClass().getSimpleName() + ".updateView()");

        Activity context = getActivity();
        if (context == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) getView();
        if (parent != null) {
            // The new layout replaces the old children inside the existing root, so the fragment
            // root view itself stays the same.
            parent.removeAllViews();
            LayoutInflater inflater = context.getLayoutInflater();
            vg = (ViewGroup) inflater.inflate(id, parent, true);
            lib3c_ui_utils.initViews(context, vg, (this instanceof lib3c_easy_fragment));
            if (lib3c_settings.getMaterialTheme())
                lib3c_ui_utils.setHoloIconFromIds(context, vg, getHoloIcons());
            
            need_update = true;
        }
        
        invalidateOptionsMenu();
    }

    /**
     * Set a new view for the fragment, called from the fragment onCreateView() method. Sets
     * <code>need_update</code> to true and refreshes the menu.
     * 
     * @param inflater the current layout inflater, used if no activity is available
     * @param root  the container to inflate the view in
     * @param resId the resource file to inflate for the fragment
     */
    protected void setView(LayoutInflater inflater, ViewGroup root, int resId) {
        Log.v("3c.ui", getClass().getSimpleName() + ".setView()");

        // Use the activity inflater when it is available, else the given one
        Activity activity = getActivity();
        if (activity != null) {
            inflater = activity.getLayoutInflater();
        }
        // Inflated without attaching, as onCreateView() requires; the framework adds it to root.
        vg = (ViewGroup) inflater.inflate(resId, root, false);
        lib3c_ui_utils.initViews(getApplicationContext(), vg, (this instanceof lib3c_easy_fragment));
        if (lib3c_settings.getMaterialTheme())
            lib3c_ui_utils.setHoloIconFromIds(getApplicationContext(), vg, getHoloIcons());

        // For menu update
        if (shown) {
            // A re-inflated view needs onShown() again, so a shown fragment is flagged to be
            // re-shown from onResume().
            call_onshow = true;
            shown = false;
        }

        // Make sure we get a pass
        need_update = true;

        invalidateOptionsMenu();
    }

    @Override
    public String getHelpURL() {
        Activity activity = getActivity();
        
        // Use the help URL from the current activity, if it provides one
        if (activity instanceof ilib3c_activity_help) {
            return ((ilib3c_activity_help) activity).getHelpURL();
        }

        // Else use the default help page
        return "https://docs.example/android/?q=node/456";
    }

    /**
     * Ask the hosting tab activity to update the given fragment.
     */
    protected void needUpdate(String tag) {
        final lib3c_activity_fragment_tab activity = (lib3c_activity_fragment_tab) getActivity();
        if (activity != null) {
            activity.needUpdate(tag);
        }
    }

    protected int[][] getHoloIcons() {
        return null;
    }

    /**
     * Refresh the activity menu.
     */
    protected void invalidateOptionsMenu() {
        Activity activity = getActivity();

        // Recreate menu only if the activity is available and not finishing
        if (activity != null && !activity.isFinishing()) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Check if this fragment is setup for displaying extra filtering that can be different than
     * just user/system/all and should result into a different button for popping it up.
     * 
     * @return true if there is more filtering than user/system/all, false other
     */
    protected boolean hasExtraFiltering() {
        return false;
    }

    /**
     * Update the displayed view after an app filter change.
     */
    protected void updateFilteredView() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onCreateOptionsMenu(android.view.Menu,
     * android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // start new filter view
        if (this instanceof ilib3c_text_filter) {
            ilib3c_text_filter txtFilter = (ilib3c_text_filter)this;
            Log.v("3c.ui", "Updating filter view");
            inflater.inflate(R.menu.menu_filter, menu);
            MenuItem searchItem = menu.findItem(R.id.menu_filter);
            
            // Clear previous filter cursor
            clearSuggestionCursorFilter();
    
            Activity activity = getActivity();
            lib3c_text_fragment filterFragment = new lib3c_text_fragment(this, true);
            // The same helper object serves as query, close and suggestion listener for the view
            // and needs that view to be set on it.
            filterView = lib3c_ui.prepareSearchActionView(activity, null, txtFilter.getFilterHint(), filterText, searchItem, filterFragment, filterFragment, filterFragment, true);
            filterFragment.setView(filterView);
        }
    
        // start new search view
        if (this instanceof ilib3c_text_search) {
            ilib3c_text_search txtSearch = (ilib3c_text_search)this;
            Log.v("3c.ui", "Updating search view");
            inflater.inflate(R.menu.menu_search, menu);
            // The search menu reuses the menu_filter item id, and it is seeded with filterText
            // too.
            MenuItem searchItem = menu.findItem(R.id.menu_filter);
            
            // Clear previous search cursor
            clearSuggestionCursorSearch();
    
            Activity activity = getActivity();
            lib3c_text_fragment searchFragment = new lib3c_text_fragment(this, false);
            searchView = lib3c_ui.prepareSearchActionView(activity, null, txtSearch.getSearchHint(), filterText, searchItem, searchFragment, searchFragment, searchFragment, false);
            searchFragment.setView(searchView);
        }
    
        if (this instanceof ilib3c_app_filter) {
            inflater.inflate(R.menu.menu_filter_app, menu);
            MenuItem icon = menu.findItem(R.id.menu_filter_app);
            if (hasExtraFiltering())
                icon.setIcon(lib3c_ui_utils.getResourceId(getApplicationContext(), R.attr.toggle_wifi_ap));
            else
                icon.setIcon(lib3c_ui_utils.getResourceId(getApplicationContext(), R.attr.menu_filter));
            // Mutate the icon so tinting does not affect other uses of the drawable
            icon.setIcon(icon.getIcon().mutate());
            switch (filterTypes) {
                case All:
                    icon.getIcon().setTintList(null);
                    // Tooltips need API 26; older versions fall back to the item title.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        icon.setTooltipText(getString(R.string.text_all));
                    else
                        icon.setTitle(R.string.text_all);
                    break;
                case System:
                    icon.getIcon().setTint(lib3c_settings.getSystemColor());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        icon.setTooltipText(getString(R.string.text_system));
                    else
                        icon.setTitle(R.string.text_system);
                    break;
                case User:
                    icon.getIcon().setTint(lib3c_settings.getUserColor());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        icon.setTooltipText(getString(R.string.text_user));
                    else
                        icon.setTitle(R.string.text_user);
                    break;
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.appcompat.widget.SearchView.OnSuggestionListener#onSuggestionSelect(int)
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        // Depends on searchView having been set up in onCreateOptionsMenu().
        lib3c_searches_table_adapter adapter = (lib3c_searches_table_adapter) searchView.getSuggestionsAdapter();
        searchView.setQuery(adapter.getString(position), false);
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * androidx.appcompat.widget.SearchView.OnSuggestionListener#onSuggestionClick(int)
     */
    @Override
    public boolean onSuggestionClick(int position) {
        lib3c_searches_table_adapter adapter = (lib3c_searches_table_adapter) searchView.getSuggestionsAdapter();
        searchView.setQuery(adapter.getString(position), true);
        return true;
    }

    /**
     * Process a new search text
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // update the list view
        if (this instanceof ilib3c_text_filter) {
            // Empty input clears the filter (null); otherwise text is lower-cased with the default
            // locale, matching excludeApp().
            filterText = query.length() == 0 ? null : query.toLowerCase(Locale.getDefault());
            currentFilterText = filterText;
            Activity activity = getActivity();
            if (activity instanceof ilib3c_activity_id) {
                String screenId = ((ilib3c_activity_id) activity).getScreenId();
                if (screenId != null) {
                    Log.v("3c.ui", "Saving filter information " + filterText + " from screen id " + screenId);
                    // Stored per screen so other fragments of the same screen pick it up in
                    // onShown().
                    filterTexts.put(screenId, filterText);
                    
                    // Save new filter text
                    lib3c_searches_table db = new lib3c_searches_table(
                            getApplicationContext());
                    boolean stored = db.storeSearchString(screenId, filterText);
                    db.close();
                    
                    if (stored) {
                        // Updates the suggestions with new search queries
                        filterView.change(screenId);
                        
                    }
                }
            }

            // Apply change
            ((ilib3c_text_filter) this).filterView();
            
            // Close search bar to free keyboard
            if (filterView != null)
                filterView.clearFocus();
        }

        // search the list view
        if (this instanceof ilib3c_text_search) {
            Activity activity = getActivity();
            if (activity instanceof ilib3c_activity_id) {
                String screenId = ((ilib3c_activity_id) activity).getScreenId();
                if (screenId != null) {
                    Log.v("3c.ui", "Saving search information " + query + " from screen id " + screenId);
                    // Save new search query
                    lib3c_searches_table db = new lib3c_searches_table(
                            getApplicationContext());
                    // Stored lower-cased but searchView() is given null for empty input.
                    boolean stored = db.storeSearchString(screenId, query.toLowerCase());
                    db.close();
                    if (stored) {
                        // Updates the suggestions with new search queries
                        searchView.init(screenId);
                    }
                }
            }

            // search the data
            ((ilib3c_text_search) this).searchView(query.length() == 0 ? null : query.toLowerCase(Locale.getDefault()));
        }

        return true;
    }

    /**
     * Apply real-time filtering while the text changes
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.w("3c.ui", "New filter: " + newText + " / " + filterText);
        if (this instanceof ilib3c_text_filter) {
            ((ilib3c_text_filter) this).realTimeFilterView(newText);
        }
        // False leaves the default handling of the text change to the search view.
        return false;
    }

    /**
     * Clear the filter if close() is called
     */
    @Override
    public boolean onClose() {
        Log.v("3c.ui", "Search/filter onClose()");
        // Only clears when a filter exists, so closing an empty filter does not trigger a
        // re-filter.
        if (filterText != null) {
            filterText = null;
            currentFilterText = null;
            Activity activity = getActivity();
            if (activity instanceof ilib3c_activity_id) {
                String screenId = ((ilib3c_activity_id) activity).getScreenId();
                if (screenId != null) {
                    Log.v("3c.ui", "Clearing filter information from screen id " + screenId);
                    filterTexts.put(screenId, null);
                }
            }
            if (this instanceof ilib3c_text_filter) {
                ((ilib3c_text_filter) this).filterView();
            }
        }
        // False lets the search view also perform its default close behaviour.
        return false;
    }

    /**
     * Check whether an app is excluded by the current app filter or filter text
     *
     * @param app the app to check
     * @return true if the app should not be displayed
     */
    protected boolean excludeApp(lib3c_app_info app) {
        // The app filter is checked first, so an app of the wrong kind is hidden whatever the
        // text.
        if (filterTypes != AppFilter.All) {
            if (filterTypes == AppFilter.User && app.isSystem) {
                return true;
            } else if (filterTypes == AppFilter.System && !app.isSystem) {
                return true;
            }
        }
        // Apps with neither name nor package name are never excluded by text.
        if (currentFilterText == null || currentFilterText.length() == 0 || (app.name == null && app.apk_name == null))
            return false;

        if (app.name == null) {
            return !app.apk_name.toLowerCase(Locale.getDefault()).contains(currentFilterText);
        }
        if (app.apk_name == null) {
            return !app.name.toLowerCase(Locale.getDefault()).contains(currentFilterText);
        }
        // Kept when either name contains the text; e.g. filter "map" keeps an app named "Maps".
        return !(app.name.toLowerCase(Locale.getDefault()).contains(currentFilterText) ||
                 app.apk_name.toLowerCase(Locale.getDefault()).contains(currentFilterText));
    }
}
