/*
 * An ExpandableListView with no dividers or built-in group indicator, which routes child clicks to
 * a lib3c_expandable_list_adapter. The listener is stored so that it can be passed to an adapter
 * set later, in either call order.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class lib3c_expandable_list_view extends ExpandableListView {
    /**
     * Kept so that setAdapter can pass it to an adapter attached after the listener.
     */
    private OnChildClickListener click_override;

    public lib3c_expandable_list_view(Context context) {
        this(context, null);
    }

    public lib3c_expandable_list_view(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Dividers and indicators are removed because the adapter's layouts draw their own
        // separators and indicators.
        setDivider(null);
        setChildDivider(null);
        setGroupIndicator(null);
        setIndicatorBounds(0, 0);
    }

    @Override
    public void setOnChildClickListener(OnChildClickListener listener) {
        click_override = listener;
        // With a lib3c adapter attached, the listener goes only to the adapter and the list's own
        // listener stays unset, since those adapters mark children unselectable.
        ExpandableListAdapter adapter = getExpandableListAdapter();

        Log.v("3c.ui", this.getClass().getSimpleName() + ".setOnChildClickListener() with adapter " + adapter);

        if (adapter instanceof lib3c_expandable_list_adapter) {
            ((lib3c_expandable_list_adapter) adapter).setOnChildClickListener(listener);
        } else {
            // Any other adapter, or none yet, gets the standard listener on the list.
            super.setOnChildClickListener(listener);
        }
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);

        Log.v("3c.ui", this.getClass().getSimpleName() + ".setAdapter(" + adapter + ") with override " + click_override);
        // A listener set before the adapter is forwarded here, so either call order gives the same
        // result.
        if (adapter instanceof lib3c_expandable_list_adapter && click_override != null) {
            ((lib3c_expandable_list_adapter) adapter).setOnChildClickListener(click_override);
        }
    }
}
