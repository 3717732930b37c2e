/*
 * Extends ViewPager so that a data change reported by the current adapter makes the page change
 * listener refresh its tabs, if that listener is a lib3c_pager_tab_strip. setOnPageChangeListener
 * records the listener, and setAdapter moves the one observer from the old adapter to the new one.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * View pager that keeps its lib3c_pager_tab_strip in step: when the adapter reports a data change,
 * the strip set as page change listener rebuilds its tabs.
 */
public class lib3c_view_pager extends ViewPager
{
    /**
     * Kept only so the observer can reach the tab strip; a listener of any other type is ignored
     * on data changes.
     */
    private OnPageChangeListener listener;
    private PagerAdapter observed;

    private final DataSetObserver observer = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            if (listener instanceof lib3c_pager_tab_strip)
                ((lib3c_pager_tab_strip) listener).notifyDataSetChanged();
        }
    };

    public lib3c_view_pager(Context context)
    {
        super(context);
    }

    public lib3c_view_pager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener)
    {
        this.listener = listener;
        super.setOnPageChangeListener(listener);
    }

    @Override
    public void setAdapter(PagerAdapter adapter)
    {
        // Unregistering from the previous adapter first means a replaced adapter no longer
        // triggers tab refreshes.
        if (observed != null)
            observed.unregisterDataSetObserver(observer);
        observed = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        super.setAdapter(adapter);
    }
}
