/*
 * List view that sets its height to the sum of all its items' natural heights each time an adapter
 * is set, so it takes its full content height inside its parent.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class lib3c_full_size_list_view extends ListView {
    public lib3c_full_size_list_view(Context context) {
        super(context);
    }

    public lib3c_full_size_list_view(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public lib3c_full_size_list_view(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override // android.widget.AdapterView, android.widget.AbsListView
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        setListViewHeight();
    }

    /**
     * Sums every item, creating a new view for each position; with no adapter the height becomes
     * 0. The method is public, so callers can rerun it after the data changes.
     */
    public void setListViewHeight() {
        int childrenHeight = 0;
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                View listItem = adapter.getView(i, null, this);
                // Unspecified measure specs give each item its natural height, whatever the list's
                // width.
                listItem.measure(0, 0);
                childrenHeight += listItem.getMeasuredHeight();
            }
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = childrenHeight;
        setLayoutParams(params);
        requestLayout();
    }
}
