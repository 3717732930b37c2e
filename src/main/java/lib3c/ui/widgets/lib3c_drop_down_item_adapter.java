/*
 * Feeds a lib3c_drop_down one row per string, each a LinearLayout with a text label and an image
 * that is either a per-row icon or a delete button. The drop-down is held only weakly, and each
 * bind reads its delete flag, dialog ids and activity from it. A delete goes through an optional
 * yes/no dialog and then reports the row position to OnDeleteItem, while setSelected picks the row
 * that gets the highlight background.
 */
package lib3c.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_dialog_yes_no;
import lib3c.ui.utils.lib3c_ui_utils;

class lib3c_drop_down_item_adapter extends BaseAdapter
{
    /**
     * Weak so the adapter does not keep the drop-down and its context alive; every get() must
     * handle null.
     */
    private final WeakReference<lib3c_drop_down> wr;
    /**
     * Pixels as returned by getTextSize, which is why getView applies it with COMPLEX_UNIT_PX.
     */
    private final float font_size;

    private int choice;
    /**
     * May be null; when set, it and colors are indexed by row position, so each needs at least as
     * many entries as items.
     */
    private final int[] icons;
    private final String[] items;
    private final int[] colors;
    private int default_color;
    /**
     * Rows below this position keep an invisible delete button, so their text lines up with
     * deletable rows but they cannot be removed.
     */
    private final int min_index;

    private OnDeleteItem deleteItem;

    void setOnDeleteItem(OnDeleteItem onDeleteItem)
    {
        deleteItem = onDeleteItem;
    }

    public void setSelected(int selected)
    {
        choice = selected;
    }

    lib3c_drop_down_item_adapter(lib3c_drop_down drop_down, String[] items, int[] colors, int[] icons, int min_index)
    {
        this.wr = new WeakReference<>(drop_down);
        this.min_index = min_index;
        Context context = drop_down.getContext();
        default_color = drop_down.getTextColors().getDefaultColor();
        // Replaces the text color read just above: a light theme takes the dark background color
        // as text color, a dark theme the light one.
        if (lib3c_settings.getLightTheme()) default_color = context.getResources().getColor(android.R.color.background_dark);
        else default_color = context.getResources().getColor(android.R.color.background_light);

        // A null list becomes empty so getCount returns 0 instead of throwing.
        if (items != null) this.items = items;
        else this.items = new String[0];
        this.icons = icons;
        this.colors = colors;
        this.font_size = drop_down.getTextSize();
    }

    @Override
    public int getCount()
    {
        return this.items.length;
    }

    @Override
    public Object getItem(int i)
    {
        return this.items[i];
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        lib3c_drop_down dd = wr.get();
        // Once the drop-down is collected, a recycled view is returned as is, else a bare View is
        // made from the parent's context.
        if (dd == null) return (view == null && viewGroup != null) ? new View(viewGroup.getContext()) : view;
        final Context context = dd.getContext();
        if (context == null) return (view == null && viewGroup != null) ? new View(viewGroup.getContext()) : view;

        final LinearLayout ll;
        if (view != null) ll = (LinearLayout) view;
        else
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            ll = (LinearLayout) inflater.inflate(R.layout.lib3c_drop_down_item, viewGroup, false);
        }
        TextView tv_name = ll.findViewById(R.id.tv_name);
        tv_name.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
        AppCompatImageView iv_delete = ll.findViewById(R.id.img);
        if (icons == null)
        {
            int vis;
            //noinspection IfCanBeSwitch
            if (!dd.delete) vis = View.GONE;
            else if (position < min_index)
            {
                vis = View.INVISIBLE;
            }
            else
            {
                vis = View.VISIBLE;
            }
            iv_delete.setVisibility(vis);
            if (dd.delete)
            {
                // A new listener is set on every bind, so a recycled row deletes the position it
                // shows now, not the one it first showed.
                iv_delete.setOnClickListener(view1 -> {
                    lib3c_drop_down dd1 = wr.get();
                    if (dd1 == null) return;

                    Activity activity = dd1.getActivity();
                    if (activity != null)
                    {
                        // Use activity context because we use themes
                        activity.setTheme(lib3c_ui_utils.getActivityStyle());
                        new lib3c_dialog_yes_no(activity, dd.delete_id, dd.delete_id_msg, yes -> {
                            // deleteItem is read when the user answers, so a listener set after
                            // binding still gets the delete.
                            if (yes && deleteItem != null) deleteItem.onDeleteItem(position);
                        });
                    }
                    else
                    {
                        Log.d("3c.ui", "Cannot delete charger config, no activity context!");
                        // Without an activity no dialog is shown and the delete goes through
                        // unconfirmed.
                        if (deleteItem != null) deleteItem.onDeleteItem(position);
                    }
                });
            }
        }
        else
        {
            iv_delete.setVisibility(View.VISIBLE);
            iv_delete.setImageResource(icons[position]);
        }
        if (choice == position)
        {
            ll.setBackgroundColor(lib3c_settings.getBackColor());
        }
        else
        {
            ll.setBackgroundColor(1);
        }
        tv_name.setText(items[position]);
        // A 0 entry means no custom color, so that row falls back to default_color.
        if (colors != null && colors[position] != 0)
        {
            tv_name.setTextColor(colors[position]);
        }
        else
        {
            tv_name.setTextColor(default_color);
        }

        return ll;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    public interface OnDeleteItem
    {
        void onDeleteItem(int position);
    }
}
