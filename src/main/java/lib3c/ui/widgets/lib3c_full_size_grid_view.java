/*
 * Grid view that sets its own height to the sum of its rows: it measures the first adapter item of
 * each row and writes the total into its layout params. The height is recomputed when an adapter
 * is set, when the column count changes and when the configuration changes. numColumns keeps a
 * copy of the column count, read from XML here and updated in setNumColumns, for the row
 * arithmetic.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import lib3c.lib3c_utils;

public class lib3c_full_size_grid_view extends GridView {
    /**
     * Column count used for the height sum; the one-argument constructor leaves it at 1.
     */
    private int numColumns = 1;

    public lib3c_full_size_grid_view(Context context) {
        super(context);
    }

    public lib3c_full_size_grid_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    public lib3c_full_size_grid_view(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs);
    }

    @Override // android.widget.AdapterView, android.widget.AbsListView
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        setGridViewHeight();
    }

    @Override // android.view.View
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setGridViewHeight();
    }

    @Override // android.widget.GridView, android.widget.AbsListView
    public void setNumColumns(int num_columns) {
        this.numColumns = num_columns;
        super.setNumColumns(num_columns);
        setGridViewHeight();
    }

    /**
     * Each row is taken to be as tall as its first item, e.g. 7 items in 3 columns measure
     * positions 0, 3 and 6. Nothing changes when there is no adapter or no layout params yet.
     */
    public void setGridViewHeight() {
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            int num_columns = this.numColumns;
            // A zero or negative count falls back to one item per row.
            if (num_columns <= 0) {
                Log.w("3c.ui", "Grid view columns undefined, using 1");
                num_columns = 1;
            }
            int count = adapter.getCount();
            int total_height = 0;
            int position = 0;
            // Measure the first item of each row
            while (position < count) {
                View listItem = adapter.getView(position, null, this);
                // Spec 0 is UNSPECIFIED with size 0, so each item reports its natural height.
                listItem.measure(0, 0);
                total_height += listItem.getMeasuredHeight();
                position += num_columns;
            }
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = total_height;
                Log.d("3c.ui", "Adjusting grid view height to " + total_height);
                setLayoutParams(params);
            }
        }
    }

    private void initAttrs(AttributeSet attrs) {
        if (attrs != null) {
            // Reads android:numColumns as written in XML, passing 1 as the parser's fallback.
            this.numColumns = lib3c_utils.safeIntParser(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "numColumns"), 1);
        }
    }
}
