/*
 * Feeds the weekday popup's ListView with one row per entry, each a checkbox beside a text label.
 * The checked state lives in a boolean array that the owner hands over through setSelected and
 * reads back through getSelected. Row clicks and checkbox changes both write into that array by
 * position, which is stored as the checkbox tag. The owner is held weakly, and once it is gone
 * getView returns a placeholder instead of a row.
 */
package lib3c.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import lib3c.settings.lib3c_settings;

class lib3c_drop_days_adapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener
{
    /**
     * Weak so the adapter does not keep the button alive; getView checks it first.
     */
    private final WeakReference<lib3c_drop_days> ownerRef;
    private final String[] items;
    private boolean[] checked_items;
    private final int[] colors;
    final private float font_size;
    private int default_color;

    public void setSelected(boolean[] newChecked)
    {
        // Keeps the caller's array, not a copy, so toggles are visible to the caller too. The
        // array must be at least as long as items, since getView indexes it by position.
        checked_items = newChecked;
        notifyDataSetChanged();
    }

    public boolean[] getSelected()
    {
        return checked_items;
    }

    lib3c_drop_days_adapter(lib3c_drop_days owner, String[] items, int[] colors)
    {
        ownerRef = new WeakReference<>(owner);

        Context context = owner.getContext();

        default_color = owner.getTextColors().getDefaultColor();

        // Label text uses the opposite theme background color, which overrides the button text
        // color read just above.
        if (lib3c_settings.getLightTheme())
            default_color = context.getResources().getColor(android.R.color.background_dark);
        else
            default_color = context.getResources().getColor(android.R.color.background_light);
        if (items != null)
            this.items = items;
        else
            this.items = new String[0];
        this.checked_items = new boolean[this.items.length];
        this.colors = colors;
        // Pixel size of the button's text, applied with COMPLEX_UNIT_PX so the row labels match
        // it.
        font_size = owner.getTextSize();
    }

    @Override
    public int getCount()
    {
        return items.length;
    }

    @Override
    public Object getItem(int position)
    {
        return items[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        lib3c_drop_days owner = ownerRef.get();
        // With the owner collected, a placeholder view is returned instead of a row.
        if (owner == null) {
            if (convertView == null && parent != null)
                return new View(parent.getContext());
            return convertView;
        }
        Context context = owner.getContext();
        if (context == null) {
            if (convertView == null && parent != null)
                return new View(parent.getContext());
            return convertView;
        }

        LinearLayout layout;
        lib3c_check_box check_box;
        TextView tv;

        // re-use or create views
        if (convertView != null)
        {
            // A recycled row was built by the branch below: child 0 is the checkbox and child 1 is
            // the label.
            layout = (LinearLayout) convertView;
            check_box = (lib3c_check_box) layout.getChildAt(0);
            tv = (TextView) layout.getChildAt(1);
        }
        else
        {
            layout = new LinearLayout(owner.getContext());

            check_box = new lib3c_check_box(context);
            check_box.setPreventTouch(true);
            check_box.setOnCheckedChangeListener(this);
            // The row's tag is its checkbox, so onClick can reach the checkbox from the clicked
            // row.
            layout.setTag(check_box);
            layout.addView(check_box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            tv = new lib3c_text_view(context);
            layout.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);

            // set default padding in dp
            float dps = context.getResources().getDisplayMetrics().density;
            // For example, a density of 2.0 gives 10 px on the left and bottom and 30 px on the
            // top and right.
            int dp5 = (int) (5 * dps);
            int dp15 = (int) (15 * dps);
            tv.setPadding(dp5, dp15, dp15, dp5);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }

        // The tag is set before setChecked because setChecked fires onCheckedChanged, which uses
        // the tag as its index. With a recycled row's old tag, the value would land in another
        // position's flag.
        check_box.setTag(position);
        check_box.setChecked(checked_items[position]);
        tv.setText(items[position]);
        // A color of 0, or no color array at all, falls back to the theme default.
        if (colors != null && colors[position] != 0)
            tv.setTextColor(colors[position]);
        else
            tv.setTextColor(default_color);

        layout.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(View v)
    {
        // A row click flips the stored flag and mirrors it on the checkbox; the checkbox's change
        // listener then writes the same value again.
        lib3c_check_box check_box = (lib3c_check_box) v.getTag();
        int position = (Integer) check_box.getTag();
        checked_items[position] = !checked_items[position];
        check_box.setChecked(checked_items[position]);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        int position = (Integer) buttonView.getTag();
        checked_items[position] = isChecked;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return false;
    }
}
