/*
 * ListView that hands its item click listener to a lib3c_list_adapter, which raises clicks from
 * its own row frames, and otherwise uses the normal ListView path. The listener is kept so the two
 * setters may be called in either order.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class lib3c_list_view extends ListView implements View.OnLayoutChangeListener
{
    private OnItemClickListener click_override = null;

    public lib3c_list_view(Context context) {
        this(context, null);
    }

    public lib3c_list_view(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        addOnLayoutChangeListener(this);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        // With a lib3c_list_adapter attached, the ListView's own listener is left unset, so only
        // the adapter's frame clicks report items.
        click_override = listener;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof lib3c_list_adapter)
            ((lib3c_list_adapter) adapter).setOnItemClickListener(listener);
        else
            super.setOnItemClickListener(listener);
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        super.setAdapter(adapter);

        if (adapter instanceof lib3c_list_adapter && click_override != null)
            ((lib3c_list_adapter)adapter).setOnItemClickListener(click_override);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
    }
}
