package lib3c.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import lib3c.ui.adapters.lib3c_tab_adapter;
import lib3c.ui.adapters.lib3c_tab_info;
import lib3c.ui.widgets.lib3c_pager_tab_strip;
import lib3c.ui.widgets.lib3c_view_pager;

/**
 * A wrapper fragment that is dedicated to creating child fragments
 * within a ViewPager.
 */
public class lib3c_parent_fragment extends lib3c_fragment {
    protected lib3c_view_pager viewPager = null;
    private lib3c_pager_tab_strip viewStrip = null;
    protected ArrayList<lib3c_tab_info> tabInfos = new ArrayList<>();

    /**
     * The child on the current page is hidden before the parent, the reverse of onShown. The
     * position is range-checked because the pager may report -1 or an index past tabInfos while
     * tabs are being added.
     */
    @Override
    public void onHidden() {
        if (viewPager != null) {
            int pos = viewPager.getCurrentItem();
            lib3c_fragment frag = null;
            if (pos != -1 && pos < tabInfos.size()) {
                frag = tabInfos.get(pos).fragment;
            }

            if (frag != null)
                frag.onHidden();
        }
        super.onHidden();
    }

    @Override
    public void onShown() {
        super.onShown();
        if (viewPager != null) {
            int pos = viewPager.getCurrentItem();
            lib3c_fragment frag = null;
            if (pos != -1 && pos < tabInfos.size()) {
                frag = tabInfos.get(pos).fragment;
            }
            // The child is shown only once it has a view and is not already shown, so it never
            // receives onShown twice.
            if (frag != null && !frag.isShown() && frag.vg != null && !frag.shown)
                frag.onShown();
        }
    }

    /**
     * Set up the view pager and the corresponding view strip.
     * 
     * @param base_id the view pager id in the base view
     * @param strip_id the view strip id in the base view
     */
    protected void initializeViewPager(int base_id, int strip_id) {
        viewPager = vg.findViewById(base_id);
        lib3c_tab_adapter adapter = new lib3c_tab_adapter(this, tabInfos);
        viewPager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewStrip = vg.findViewById(strip_id);
        if (viewStrip != null) {
            // The strip stays hidden with zero or one tab. addTab makes it visible when the second
            // tab arrives.
            if (tabInfos.size() <= 1)
                viewStrip.setVisibility(View.GONE);
            viewStrip.setViewPager(viewPager);
        }
    }

    /**
     * Function to add a tab in current fragment without refreshing all
     * 
     * @param tag the tag identifying the fragment
     * @param title the fragment title
     * @param cls the class to instantiate
     * @param args the arguments to pass to the onCreate() method of the fragment
     */
    protected void addTab(String tag, String title, Class<?> cls, Bundle args) {
        boolean found = false;
        lib3c_tab_info newTab = new lib3c_tab_info(tag, title, cls, args);
        int cnt = tabInfos.size();
        // A matching tag updates the existing entry in place, so re-adding a tag never duplicates
        // it. Null tags never match, so each one is appended.
        for (int i = 0; i < cnt && !found; i++) {
            lib3c_tab_info existing = tabInfos.get(i);
            if (existing.tag != null && existing.tag.equals(tag)) {
                existing.args = args;
                existing.clazz = cls;
                existing.title = title;
                newTab = existing;
                found = true;
            }
        }
        if (!found)
            tabInfos.add(newTab);

        // The adapter is dynamic, we just need to tell it about the tab
        if (viewPager != null) {
            lib3c_tab_adapter adapter = (lib3c_tab_adapter)viewPager.getAdapter();
            if (adapter != null) {
                // The adapter receives the entry that is in tabInfos, whether it was reused or
                // newly added.
                adapter.addTab(newTab);
            }
        }

        // Show tab bar as soon as we have at least 2 tabs
        if (tabInfos.size() == 2 && viewStrip != null) {
            viewStrip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Notify tab changed
     */
    protected void notifyTabChanged() {
        // Does nothing until initializeViewPager has run.
        if (viewPager == null) {
            return;
        }
        lib3c_tab_adapter adapter = (lib3c_tab_adapter)viewPager.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        else
            Log.w("3c.ui", "Cannot call notifyDataSetChanged(), null adapter within fragment");
    }
}
