package lib3c.ui.widgets;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import lib3c.ui.R;

/**
 * Wraps each subclass view in a shared row layout with a separator. The inner frame takes clicks,
 * so they are forwarded to the item click listener set here.
 */
public abstract class lib3c_list_adapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener
{
    @Override
    public final View getView(int position, View row, final ViewGroup parent)
    {
        // make new
        if (row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            row = inflater.inflate(R.layout.at_list_child, parent, false);
            // Padding is in pixels, not dip.
            row.setPadding(5, 2, 5, 2);
        }

        // get inner frame
        ViewGroup frame = row.findViewById(R.id.child_content);
        frame.setOnClickListener(this);
        // Rewritten on every bind because recycled rows change position. onClick rebuilds the
        // listener arguments from this tag.
        frame.setTag(R.id.tag_list_item, new Object[] { parent, position, getItemId(position) });
        frame.setOnTouchListener(this);

        // re-use child or make new
        if (frame.getChildCount() == 1)
            getChildView(position, frame.getChildAt(0), frame);
        else
            frame.addView(getChildView(position, null, frame));

        // setup new row tag same as input (for event handler)
        row.setTag(frame.getChildAt(0).getTag());

        // no separator on top of first item
        View sep = row.findViewById(R.id.sep);
        if (position == 0)
            sep.setVisibility(View.GONE);
        else
            sep.setVisibility(View.VISIBLE);

        return row;
    }

    // must return the view for the position, reuse and set data as provided
    public abstract View getChildView(final int groupPosition, View inner, final ViewGroup parent);

    // list item handling
    private AdapterView.OnItemClickListener onItemClick = null;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // not handled, let other elements process this as well
        return false;
    }

    @Override
    public void onClick(View view)
    {
        if (onItemClick != null) {
            Object[] data = (Object[])view.getTag(R.id.tag_list_item);
            View parent = (View)data[0];
            int pos = (int)data[1];
            long id = (long)data[2];

            // Walks up to the enclosing ListView. If there is none, null is passed as the adapter
            // view.
            while (parent != null && !(parent instanceof ListView))
                parent = (View)parent.getParent();

            // The frame's parent is reported as the clicked view.
            onItemClick.onItemClick((AdapterView<?>)parent, (View)view.getParent(), pos, id);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        onItemClick = listener;
    }
}
