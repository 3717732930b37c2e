/*
 * Exercises lib3c_fragment with its parent-fragment and tab-activity hosts, using small subclasses
 * that only record calls and build the strip-over-pager layout in code. setUp resets the static
 * settings cache, the open preference store and the static filter texts, then builds a host whose
 * screen id keys the filter text and the search history. Fragments are added with commitNow and
 * the main looper is idled afterwards, so strip updates and page creation have run before the
 * assertions. Preferences written in the background are awaited by polling.
 */
package lib3c.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.apps.lib3c_app_info;
import lib3c.lib3c_2;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.activities.ilib3c_activity_id;
import lib3c.ui.activities.lib3c_activity_fragment_tab;
import lib3c.ui.utils.db.lib3c_searches_table;
import lib3c.ui.utils.lib3c_ui_utils;
import lib3c.ui.widgets.lib3c_pager_tab_strip;
import lib3c.ui.widgets.lib3c_search_view;
import lib3c.ui.widgets.lib3c_view_pager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FragmentsTest {
    /** A screen with its own filter and search history. */
    public static class host extends AppCompatActivity implements ilib3c_activity_id {
        /**
         * The theme is set before super.onCreate so it applies when AppCompat sets up the window.
         */
        @Override protected void onCreate(Bundle saved) {
            setTheme(lib3c_ui_utils.getActivityStyle());
            super.onCreate(saved);
        }
        /**
         * This id is the key the tests look for in filterTexts and in the searches table.
         */
        @Override public String getScreenId() { return "fragments_test"; }
    }

    /** A list page with a text filter and the all/user/system app filter. */
    public static class filter_page extends lib3c_fragment implements ilib3c_text_filter, ilib3c_app_filter {
        /**
         * filtered counts filterView calls, updated counts updateFilteredView calls, and realtime
         * keeps the last text typed but not submitted.
         */
        int filtered, updated;
        String realtime;
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            // The root is kept in vg, which the tests read back (parent.vg) to find child views.
            vg = new FrameLayout(inflater.getContext());
            return vg;
        }
        @Override public int getFilterHint() { return 0; }
        @Override public void realTimeFilterView(String text) { realtime = text; }
        @Override public void filterView() { filtered++; }
        @Override public void updateFilteredView() { updated++; }
    }

    /** A page searching its content. */
    public static class search_page extends lib3c_fragment implements ilib3c_text_search {
        String searched;
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            vg = new FrameLayout(inflater.getContext());
            return vg;
        }
        @Override public int getSearchHint() { return 0; }
        @Override public void searchView(String text) { searched = text; }
    }

    /** Two tabs in a pager with its tab strip. */
    public static class tabs extends lib3c_parent_fragment {
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            LinearLayout ll = new LinearLayout(inflater.getContext());
            ll.setOrientation(LinearLayout.VERTICAL);
            lib3c_pager_tab_strip strip = new lib3c_pager_tab_strip(inflater.getContext());
            strip.setId(R.id.ll_sub);
            // The strip takes its natural height (-2 is WRAP_CONTENT) and the pager fills the rest
            // (-1 is MATCH_PARENT).
            ll.addView(strip, new LinearLayout.LayoutParams(-1, -2));
            lib3c_view_pager pager = new lib3c_view_pager(inflater.getContext());
            pager.setId(R.id.ll_sub_sub);
            ll.addView(pager, new LinearLayout.LayoutParams(-1, -1));
            vg = ll;
            initializeViewPager(R.id.ll_sub_sub, R.id.ll_sub);
            // Only one tab at first, which is why the first test finds the strip hidden.
            addTab("filter", "Apps", filter_page.class, null);
            return vg;
        }
    }

    /** A page that can be asked to rebuild its view. */
    public static class update_page extends filter_page implements ilib3c_update_fragment {
        int rebuilt;
        @Override public void updateView() { rebuilt++; }
    }

    /** A tab screen with its pager and strip. */
    public static class tab_host extends lib3c_activity_fragment_tab {
        /**
         * Same strip and pager layout as tabs, but as the activity's content, with two update_page
         * tabs tagged "one" and "two".
         */
        @Override protected void onCreate(Bundle saved) {
            setTheme(lib3c_ui_utils.getActivityStyle());
            super.onCreate(saved);
            LinearLayout ll = new LinearLayout(this);
            ll.setId(R.id.layoutMain);
            ll.setOrientation(LinearLayout.VERTICAL);
            lib3c_pager_tab_strip strip = new lib3c_pager_tab_strip(this);
            strip.setId(R.id.ll_sub);
            ll.addView(strip, new LinearLayout.LayoutParams(-1, -2));
            lib3c_view_pager pager = new lib3c_view_pager(this);
            pager.setId(R.id.ll_sub_sub);
            ll.addView(pager, new LinearLayout.LayoutParams(-1, -1));
            setContentView(ll);
            initializeViewPager(R.id.ll_sub_sub, R.id.ll_sub);
            addTab("one", "One", update_page.class, null);
            addTab("two", "Two", update_page.class, null);
        }
        /**
         * Returns the fragment created for tab i, read from tabInfos.
         */
        lib3c_fragment page(int i) { return tabInfos.get(i).fragment; }
    }

    private host activity;

    @Before
    public void setUp() {
        lib3c_2.setAppContext(RuntimeEnvironment.getApplication());
        // Static state outlives a single test, so the settings cache, the store and the filter
        // texts are reset before the host is built.
        lib3c_settings.clearSettingsCache();
        // a store left open by an earlier test belongs to another app instance
        try {
            // The store is reached by reflection on the private static field sharedPrefs; if that
            // field is renamed, setUp fails with an AssertionError.
            java.lang.reflect.Field store = lib3c_settings.class.getDeclaredField("sharedPrefs");
            store.setAccessible(true);
            if (store.get(null) != null) ((lib3c.settings.db.lib3c_shared_prefs) store.get(null)).close();
            store.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        lib3c_fragment.filterText = null;
        lib3c_fragment.filterTexts.clear();
        // The host is built last, so it starts from clean settings and filters.
        activity = Robolectric.buildActivity(host.class).setup().get();
    }

    private static void idle() {
        // Runs every task queued on the main looper so far; the tests call it after each change
        // that posts UI work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parentFragmentPagesItsTabsThroughTheStrip() {
        tabs parent = new tabs();
        // commitNow attaches the parent at once; idling then lets the pager create its first page.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, parent, "tabs").commitNow();
        idle();
        lib3c_pager_tab_strip strip = parent.vg.findViewById(R.id.ll_sub);
        // one tab: no strip
        assertEquals(View.GONE, strip.getVisibility());

        parent.addTab("search", "Search", search_page.class, null);
        idle();
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The strip's first child holds one view per tab, in tab order.
        ViewGroup tabViews = (ViewGroup) strip.getChildAt(0);
        assertEquals(2, tabViews.getChildCount());
        assertEquals("Search", ((TextView) tabViews.getChildAt(1)).getText().toString());
        // the same tag renames the tab in place
        parent.addTab("search", "Find", search_page.class, null);
        idle();
        assertEquals(2, tabViews.getChildCount());
        assertEquals("Find", ((TextView) tabViews.getChildAt(1)).getText().toString());

        // pages are created as their tabs' fragments; a tab click turns the page, the strip passes
        // the page events on
        assertTrue(parent.tabInfos.get(0).fragment instanceof filter_page);
        final int[] selected = { -1 };
        strip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) { selected[0] = position; }
        });
        // Clicking the second tab view turns the pager to item 1, and the listener set on the
        // strip receives onPageSelected(1).
        tabViews.getChildAt(1).performClick();
        idle();
        assertEquals(1, parent.viewPager.getCurrentItem());
        assertEquals(1, selected[0]);
        assertTrue(parent.tabInfos.get(1).fragment instanceof search_page);

        // shown and hidden follow the parent for the current page
        lib3c_fragment current = parent.tabInfos.get(1).fragment;
        // onShown and onHidden on the parent reach the current page, which is the search page at
        // this point.
        parent.onShown();
        assertTrue(current.isShown());
        parent.onHidden();
        assertFalse(current.isShown());
    }

    @Test
    public void tabScreenRetitlesUpdatesAndShowsItsPages() {
        tab_host screen = Robolectric.buildActivity(tab_host.class).setup().get();
        idle();
        ViewGroup tabViews = (ViewGroup) ((lib3c_pager_tab_strip) screen.findViewById(R.id.ll_sub)).getChildAt(0);
        assertEquals(2, tabViews.getChildCount());
        update_page one = (update_page) screen.page(0);
        update_page two = (update_page) screen.page(1);
        // each page is added under its tab's tag, which keys its stored app filter
        assertEquals("two", two.getTag());
        // a page renames its own tab
        two.setFragmentTitle("Second");
        idle();
        assertEquals("Second", ((TextView) tabViews.getChildAt(1)).getText().toString());
        // a page asks for another tab to be rebuilt
        one.needUpdate("two");
        assertEquals(1, two.rebuilt);
        assertEquals(0, one.rebuilt);
        // turning the page shows the new one and hides the old one
        one.onShown();
        tabViews.getChildAt(1).performClick();
        idle();
        assertFalse(one.isShown());
        assertTrue(two.isShown());
    }

    @Test
    public void filterAndSearchTextsReachThePagesAndTheScreenHistory() {
        filter_page filter = new filter_page();
        search_page search = new search_page();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, filter, "filter").add(android.R.id.content, search, "search").commitNow();
        idle();

        // the filter menu item carries a search view whose text filters the page
        MenuBuilder menu = new MenuBuilder(activity);
        // onCreateOptionsMenu is called directly on a bare MenuBuilder, so the menu's action views
        // can be reached without an action bar.
        filter.onCreateOptionsMenu(menu, activity.getMenuInflater());
        lib3c_search_view fv = (lib3c_search_view) menu.findItem(R.id.menu_filter).getActionView();
        // An unsubmitted query only reaches realTimeFilterView, as typed; the submitted one below
        // is lower-cased, stored statically and under the screen id, triggers filterView once and
        // leaves one suggestion.
        fv.setQuery("Cam", false);
        assertEquals("Cam", filter.realtime);
        fv.setQuery("Cam", true);
        assertEquals("cam", lib3c_fragment.filterText);
        assertEquals("cam", lib3c_fragment.filterTexts.get("fragments_test"));
        assertEquals(1, filter.filtered);
        assertEquals(1, fv.getSuggestionsAdapter().getCount());
        // closing the filter clears it for the screen
        filter.onClose();
        assertNull(lib3c_fragment.filterText);
        assertTrue(lib3c_fragment.filterTexts.containsKey("fragments_test"));
        assertNull(lib3c_fragment.filterTexts.get("fragments_test"));
        assertEquals(2, filter.filtered);

        // a search is handed to the page lower-cased and kept in the screen's history
        MenuBuilder menu2 = new MenuBuilder(activity);
        search.onCreateOptionsMenu(menu2, activity.getMenuInflater());
        lib3c_search_view sv = (lib3c_search_view) menu2.findItem(R.id.menu_filter).getActionView();
        sv.setQuery("Maps", true);
        assertEquals("maps", search.searched);
        lib3c_searches_table table = new lib3c_searches_table(activity);
        // The screen's history holds two entries, one for each submitted query.
        assertEquals(2, table.getHistoryCursor("fragments_test", "").getCount());
        table.close();
    }

    @Test
    public void appFilterCyclesIsKeptPerTagAndExcludesApps() throws Exception {
        filter_page page = new filter_page();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page, "list").commitNow();
        idle();
        MenuBuilder menu = new MenuBuilder(activity);
        page.onCreateOptionsMenu(menu, activity.getMenuInflater());
        MenuItem item = menu.findItem(R.id.menu_filter_app);
        // The tooltip names the current filter, and a fresh page starts at All.
        assertEquals(activity.getString(R.string.text_all), String.valueOf(item.getTooltipText()));
        // the choice is kept per tag (written in the background)
        assertTrue(page.onOptionsItemSelected(item));
        // One click moves All to User, stored as 1 under "appFilter_" plus the tag "list"; the
        // loop waits up to about two seconds for the background write.
        for (int i = 0; i < 200 && lib3c_settings.getUIPrefs("appFilter_list", 0) != 1; i++)
            Thread.sleep(10);
        filter_page again = new filter_page();
        // A second page with the same tag reads the stored choice when it is created.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, again, "list").commitNow();
        assertEquals(lib3c_fragment.AppFilter.User, again.filterTypes);
        // The first page goes back to All with its update count cleared, so the cycle below starts
        // from a known state.
        page.filterTypes = lib3c_fragment.AppFilter.All;
        page.updated = 0;

        lib3c_app_info system = new lib3c_app_info();
        system.isSystem = true;
        system.name = "Maps";
        system.apk_name = "com.example.maps";
        lib3c_app_info user = new lib3c_app_info();
        user.name = "Camera";
        user.apk_name = "com.example.camera";
        // Under All no app is excluded by type.
        assertFalse(page.excludeApp(system));

        // Each selection advances the filter in the order All, User, System, All and calls
        // updateFilteredView; User excludes system apps and System excludes user apps.
        assertTrue(page.onOptionsItemSelected(item));
        assertEquals(lib3c_fragment.AppFilter.User, page.filterTypes);
        assertEquals(1, page.updated);
        assertTrue(page.excludeApp(system));
        assertFalse(page.excludeApp(user));
        page.onOptionsItemSelected(item);
        assertEquals(lib3c_fragment.AppFilter.System, page.filterTypes);
        assertTrue(page.excludeApp(user));
        page.onOptionsItemSelected(item);
        assertEquals(lib3c_fragment.AppFilter.All, page.filterTypes);

        // text: either name may match
        page.currentFilterText = "maps";
        page.filterTypes = lib3c_fragment.AppFilter.All;
        // The system app matches through "maps" in its package name; the camera app matches
        // neither name and is excluded.
        assertFalse(page.excludeApp(system));
        assertTrue(page.excludeApp(user));
    }
}
