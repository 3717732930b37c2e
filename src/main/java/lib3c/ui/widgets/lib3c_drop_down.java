/*
 * Implements a single-choice drop-down as a button that shows the chosen entry's text and opens a
 * popup list of entries when clicked. Entries, optional parallel values, colors and icons are kept
 * as arrays, and choice holds the selected index or -1. Picking a row goes through onItemClick to
 * setSelected, which stores the index and sets the text. The overridden setText then matches the
 * text back to an index. Delete events from the row adapter are forwarded to
 * OnItemDeletedListener.
 */
package lib3c.ui.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import java.lang.ref.WeakReference;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.lib3c_yes_no;
import lib3c.ui.utils.lib3c_colors;
import lib3c.ui.utils.lib3c_drawables;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_drop_down extends AppCompatButton implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * A callback interface for events triggered from a drop down
     */
    public interface OnItemSelectedListener
    {
        /**
         * Called after a row is picked, once the choice and text are already updated.
         */
        void onItemSelected(lib3c_drop_down drop_down, int position);
    }

    /**
     * A callback interface for events triggered from a drop down
     */
    public interface OnItemDeletedListener
    {
        /**
         * Forwarded from the popup's row adapter with the position it reports; the entries array
         * is left unchanged here.
         */
        void onItemDeleted(lib3c_drop_down drop_down, int position);
    }

    private PopupWindow popupWindow;
    private String[] items;
    private String[] values;
    private int[] colors;
    private int[] icons;
    /**
     * Index into items, or -1 for no selection; values is read at the same index.
     */
    private int choice = -1;
    private OnItemSelectedListener onItemSelected;
    private OnItemDeletedListener onItemDeleted;
    /**
     * Weak so the button does not keep the activity alive; getActivity returns null if it was
     * never set or has been collected.
     */
    private WeakReference<Activity> owner;

    /**
     * Set only by enableDelete, and only with a non-zero message.
     */
    boolean delete;
    lib3c_yes_no delete_id;
    int delete_id_msg;
    /**
     * Handed to the row adapter each time the popup opens.
     */
    int min_index;

    public lib3c_drop_down(Context context)
    {
        super(context);

        init(context, null);
    }

    public lib3c_drop_down(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Minimum height of 48dp
        float min_height = 48;
        // For example, a density of 2.0 gives 96 px.
        super.setMinHeight((int) (min_height * context.getResources().getDisplayMetrics().density));

        // In the layout editor preview, a fixed size of 16 × 0.7 = 11.2 sp and the default arrow
        // are used, since the settings are only read outside the preview.
        if (isInEditMode())
        {
            super.setTextSize(16 * 0.7f);
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.av_down, 0);
        }
        else
        {
            super.setTextSize(lib3c_settings.getFontSize() * 0.7f);
            setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    (lib3c_settings.getLightTheme() ? R.drawable.av_down_light : R.drawable.av_down),
                    0);
        }

        super.setMaxLines(1);

        super.setOnClickListener(this);

        // get custorm attributes
        if (attrs != null)
        {
            // Drawable to show in button
            String src = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
            if ((src != null) && src.startsWith("@"))
            {
                try
                {
                    // An '@' followed by a decimal id replaces the arrow; anything that does not
                    // parse leaves the arrow unchanged.
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, Integer.parseInt(src.substring(1)), 0);
                }
                catch (Exception e)
                {
                    // ignore
                }
            }

            // Entries, if any
            int entries = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", 0);
            // An android:entries array in the layout fills the list at inflation.
            if (entries != 0)
            {
                setEntries(entries);
            }
        }

        setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        if (!isInEditMode())
        {
            // Setup colors to match current theme
            lib3c_ui_utils.themeButton(this, context);
        }
    }

    public void setActivity(Activity activity)
    {
        owner = new WeakReference<>(activity);
    }

    public Activity getActivity()
    {
        return (owner != null ? owner.get() : null);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
        // Every text change, including those made by setSelected, re-matches the text to an index;
        // before items is set this does nothing.
        super.setText(text, type);
        updateChoice(text.toString());
    }

    public void enableDelete(lib3c_yes_no delete_id, int delete_msg)
    {
        enableDelete(delete_id, delete_msg, 0);
    }

    /**
     * A zero message leaves the delete settings unchanged; min_index reaches the row adapter on
     * each opening.
     */
    public void enableDelete(lib3c_yes_no delete_id, int delete_msg, int min_index)
    {
        if (delete_msg == 0)
            return;

        delete = true;
        this.delete_id = delete_id;
        delete_id_msg = delete_msg;
        this.min_index = min_index;
    }

    public void setEntries(int entries)
    {
        // Only array resources are used; any other resource type leaves the entries unchanged.
        String type = getContext().getResources().getResourceTypeName(entries);
        if (type.equals("array"))
            setEntries(getContext().getResources().getStringArray(entries));
    }

    public void setEntries(String[] entries)
    {
        items = entries;
        // The current text keeps its index if it appears among the new entries.
        updateChoice(getText().toString());

        // Calculate width
        Paint paint = new Paint();
        if (!isInEditMode())
            paint.setTextSize(lib3c_settings.getFontSize());
        float max_width = 0;
        for (String item : items)
        {
            float text_width = paint.measureText(item);
            if (text_width > max_width)
                max_width = text_width;
        }

        if (max_width != 0)
            super.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    max_width + 15, getContext().getResources().getDisplayMetrics()));

        // An open popup still lists the old entries, so it is closed and reopened through onClick.
        if (popupWindow != null)
        {
            Log.d("3c.ui", "setEntries... dismissing popup...");
            popupWindow.dismiss();
            onClick(this);
        }

        // Reapplies the index to the new entries; an index out of range becomes -1 and clears the
        // text.
        setSelected(getSelected());
    }

    public void setEntryValues(int values)
    {
        setEntryValues(getContext().getResources().getStringArray(values));
    }

    /**
     * Must line up index by index with the entries, since getSelectedValue and setSelectedValue
     * share choice with them.
     */
    public void setEntryValues(String[] values)
    {
        this.values = values;
    }

    public void setEntryIcons(int icons)
    {
        TypedArray a = getResources().obtainTypedArray(icons);
        int[] resIds = new int[a.length()];
        for (int i = 0; i < resIds.length; i++)
        {
            resIds[i] = a.getResourceId(i, 0);
        }
        a.recycle();
        setEntryIcons(resIds);
    }

    /**
     * Like colors, icons are read only when the popup opens, so a change shows on the next
     * opening.
     */
    public void setEntryIcons(int[] icons)
    {
        this.icons = icons;
    }

    public String[] getEntries()
    {
        return items;
    }

    public String[] getValues()
    {
        return values;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        if (enabled)
        {
            setTextColor(lib3c_colors.getColor(getContext(), (lib3c_settings.getLightTheme() ? android.R.color.primary_text_light : android.R.color.primary_text_dark)));
        }
        else
        {
            setTextColor(0x80808080);
        }
    }

    public void setSelected(int position)
    {
        if (items == null)
            return;

        // An index out of range clears the selection and the text; a null items array leaves
        // everything unchanged.
        if ((position < 0) || (position >= items.length))
        {
            choice = -1;
            setText("");
            requestLayout();
            return;
        }

        // choice is set before setText, whose updateChoice may move it to a later equal entry.
        choice = position;
        setText(items[position]);
        requestLayout();
    }

    /**
     * The first matching value selects the entry at the same index; no match leaves the selection
     * unchanged.
     */
    public void setSelectedValue(String value)
    {
        if (values == null || value == null)
            return;

        int len = values.length;
        for (int i = 0; i < len; ++i)
        {
            if (values[i].equals(value))
            {
                setSelected(i);
                return;
            }
        }
    }

    public void setSelected(String entry)
    {
        // null clears the selection, an unknown entry leaves it unchanged, and the first equal
        // entry wins.
        if (entry == null)
        {
            setSelected(-1);
            return;
        }

        if (items == null)
            return;

        int len = items.length;
        for (int i = 0; i < len; ++i)
        {
            if (items[i].equals(entry))
            {
                setSelected(i);
                return;
            }
        }
    }

    public int getSelected()
    {
        return choice;
    }

    public String getSelectedEntry()
    {
        if (items == null || choice < 0 || choice >= items.length)
            return null;
        return items[choice];
    }

    public String getSelectedValue()
    {
        if (values == null || choice < 0 || choice >= values.length)
            return null;
        return values[choice];
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onClick(View v)
    {
        Context context = getContext();

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setPadding(1, 1, 1, 1);

        ListView listView = new ListView(context);

        // A new adapter is built from the current arrays on every opening, so later changes to
        // entries, colors or icons show on the next opening.
        lib3c_drop_down_item_adapter adapter = new lib3c_drop_down_item_adapter(this, items, colors, icons, min_index);
        adapter.setSelected(choice);
        // The delete callback only reports the position; the entries are not changed here.
        adapter.setOnDeleteItem(position -> {
            Log.d("3c.ui", "onDeleteItem " + position);
            if (onItemDeleted != null)
                onItemDeleted.onItemDeleted(lib3c_drop_down.this, position);
        });

        listView.setAdapter(adapter);

        linearLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        listView.setOnItemClickListener(this);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        Paint paint = new Paint();
        paint.setTextSize(lib3c_settings.getFontSize());
        Rect textBounds = new Rect();
        if (items != null)
        {
            for (String item : items)
            {
                paint.getTextBounds(item, 0, item.length(), textBounds);
                int update_height = textBounds.height();
            }
        }
        int max = 1;
        if (items != null)
            max = items.length;
        // Height in dip is (28 + font size) per entry plus one divider between each pair of
        // entries. For example, 5 entries at font size 16 give 44 × 5 = 220 dip plus 4 dividers.
        // With no entries the popup is sized for one row, and the height is cut to the space
        // available below the button.
        float items_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (28 + lib3c_settings.getFontSize()) * max + listView.getDividerHeight() * (max - 1),
                displayMetrics);

        popupWindow = new PopupWindow(linearLayout, this.getWidth(), (int) items_size, true);
        int avail_height = popupWindow.getMaxAvailableHeight(this);
        if (avail_height < items_size)
            popupWindow.setHeight(avail_height);

        // Touches outside close the popup; returning false lets the event be handled as usual.
        popupWindow.setTouchInterceptor(new android.view.View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_OUTSIDE)
                {
                    if ((popupWindow != null))
                        popupWindow.dismiss();
                }
                return false;
            }

        });

        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        if (lib3c_settings.getLightTheme())
        {
            popupWindow.setBackgroundDrawable(lib3c_drawables.getDrawable(context, R.drawable.context_menu_light));
        }
        else
        {
            popupWindow.setBackgroundDrawable(lib3c_drawables.getDrawable(context, R.drawable.context_menu_dark));
        }

        popupWindow.setClippingEnabled(false);
        popupWindow.setOutsideTouchable(false);

        popupWindow.showAsDropDown(this);

        // Clearing the field marks the popup closed, so setEntries reopens only a popup that is
        // showing and onItemClick skips dismissing it.
        popupWindow.setOnDismissListener(() -> popupWindow = null);

        // Scrolls the list so the current choice is in view when the popup opens.
        if (choice != -1)
            ensureVisible(listView, choice);
    }

    private void ensureVisible(ListView listView, int position)
    {
        if (listView == null)
            return;
        if ((position < 0) || (position >= listView.getCount()))
            return;

        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // A position equal to the last visible one also counts as out of view and triggers
        // scrolling.
        if ((position < first) || (position >= last))
            listView.setSelection(position);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener)
    {
        onItemSelected = listener;
    }

    public void setOnItemDeletedListener(OnItemDeletedListener listener)
    {
        onItemDeleted = listener;
    }

    @SuppressWarnings("unused")
    public int getPosition(String value)
    {
        // Returns 0 for the first entry, and also when nothing matches or there are no entries.
        if (items == null)
            return 0;
        //noinspection ConstantConditions
        for (int i = 0, len = items.length; i < len; i++)
        {
            if (value.equals(items[i]))
                return i;
        }
        return 0;
    }

    /**
     * This is where picked items are used when picked.
     *
     * @param parent     The list view holding the items
     * @param v          The item view clicked
     * @param position   The item position in the list
     * @param id         The item id in our adapter
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // The choice and text are updated before the listener runs, so the listener can read
        // getSelectedEntry or getSelectedValue. The popup is closed afterwards, and any failure in
        // dismiss is ignored.
        setSelected(position);
        if (onItemSelected != null)
            onItemSelected.onItemSelected(this, position);

        if (popupWindow != null)
        {
            try
            {
                popupWindow.dismiss();
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    private void updateChoice(String text)
    {
        // There is no break, so with duplicate entries the last equal one wins; for example,
        // ['A','B','A'] with 'A' gives 2. No match leaves choice unchanged.
        if (text == null || items == null)
            return;
        int len = items.length;
        for (int i = 0; i < len; ++i)
        {
            if (items[i].equals(text))
                choice = i;
        }
    }

    public void setColors(int[] colors)
    {
        this.colors = colors;
    }
}
