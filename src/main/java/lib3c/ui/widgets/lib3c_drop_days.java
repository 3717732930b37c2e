/*
 * Shows a weekday selection as a button whose text lists the chosen days, separated by commas, and
 * edits it through a drop-down popup. The selection is a bit mask where bit i stands for entry i
 * of the week-day array. It is mirrored in a boolean array that setSelectedDays fills and that the
 * popup's checkbox adapter edits in place. A click on the button builds a fresh adapter and popup.
 * A click on the popup's OK button also routes to onClick, which reads the boolean array back into
 * a mask, redraws the text and reports the mask through OnOKListener.
 */
package lib3c.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatButton;

import lib3c.lib3c_strings;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_drop_days extends AppCompatButton implements View.OnClickListener
{
    /**
     * Receives the mask built from the checked rows when OK is pressed; bit i set means entry i of
     * the week-day array was checked.
     */
    public interface OnOKListener
    {
        void onOK(lib3c_drop_days drop_days, int selectedDays);
    }

    /**
     * Non-null only while the popup is shown, because the dismiss listener resets it; the
     * outside-touch and OK paths therefore skip it once the popup is closed.
     */
    private PopupWindow         popupWindow;
    private final String[]      items;
    /**
     * Holds one flag per entry of items, at the same length. setSelectedDays replaces the array
     * and hands that same array to the adapter, which toggles it directly, so the OK path reads
     * the user's edits back from it.
     */
    private boolean[]           checked_items;

    private OnOKListener onOK;
    /**
     * Rebuilt on every popup opening and null until the first one; while it is null,
     * setSelectedDays only updates the text.
     */
    private lib3c_drop_days_adapter adapter;
    /**
     * Last mask passed to setSelectedDays; it is reapplied to each new adapter when the popup
     * opens.
     */
    private int selectedDays;


    public void setOnOKListener(OnOKListener onOK)
    {
        this.onOK = onOK;
    }

    public lib3c_drop_days(Context context)
    {
        this(context, null);
    }

    public lib3c_drop_days(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // 10dp padding around the drawable
        int dp10 = (int) (10 * getResources().getDisplayMetrics().density);

        // In the layout editor preview the settings are not read and the default arrow is used.
        // Otherwise the arrow follows the light or dark theme, and from API 23 it is also tinted
        // with the usage color.
        if (!isInEditMode()) {
            if (Build.VERSION.SDK_INT >= 23) {
                setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        (lib3c_settings.getLightTheme() ? R.drawable.av_down_light : R.drawable.av_down),
                        0);
                setCompoundDrawableTintList(ColorStateList.valueOf(lib3c_settings.getUsageColor()));
            }
            else
                setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        (lib3c_settings.getLightTheme() ? R.drawable.av_down_light : R.drawable.av_down),
                        0);
        }
        else
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.av_down, 0);

        super.setMaxLines(1);
        super.setCompoundDrawablePadding(dp10);
        super.setPadding(dp10, 0, dp10, 0);
        super.setMinHeight(0);

        // Button text is 70% of the configured font size in sp; for example, 20 gives 14.
        if (!isInEditMode())
            super.setTextSize(lib3c_settings.getFontSize() * 0.7f);
        super.setOnClickListener(this);

        // get custorm attributes
        if (attrs != null)
        {
            // A src attribute read as '@' plus a decimal resource id replaces the arrow; any value
            // that does not parse leaves the arrow set above.
            String src = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
            if ((src != null) && src.startsWith("@"))
            {
                try
                {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, Integer.parseInt(src.substring(1)), 0);
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        }

        setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        // The entry list is fixed at construction, so checked_items and every mask are built
        // around this length.
        items = lib3c_strings.getWeekDays();
        checked_items = new boolean[items.length];

        if (!isInEditMode())
        {
            // Setup colors to match current theme
            lib3c_ui_utils.themeButton(this, context);
        }
    }

    /**
     * Sets the mask, rebuilds checked_items and the text, and syncs an open adapter. For example,
     * flags 5 (binary 101) checks entries 0 and 2 and shows their names joined by ', '. Bits at or
     * above items.length are kept in selectedDays but are not shown.
     */
    public void setSelectedDays(int flags)
    {
        Log.d("3c.ui", "ccc71_drop_days: selected " + flags);
        selectedDays = flags;

        int len = items.length;
        StringBuilder newText = new StringBuilder();
        checked_items = new boolean[len];
        for (int i = 0; i < len; ++i)
        {
            if ((flags & (1 << i)) != 0)
            {
                newText.append(lib3c_strings.getWeekDay(i)).append(", ");
                checked_items[i] = true;
            }
            else
                checked_items[i] = false;
        }
        // Drops the trailing ', ' left by the loop; with no bit set the text stays empty.
        if (newText.length() != 0)
            newText = new StringBuilder(newText.substring(0, newText.length() - 2));

        // Passes the new array itself, so the adapter's later toggles land in checked_items.
        if (adapter != null)
            adapter.setSelected(checked_items);

        setText(newText.toString());

        Log.d("3c.ui", "ccc71_drop_days: selected actual days " + newText);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onClick(View v)
    {
        // The button opens the popup; any other view reaching here is the OK button created below.
        if (v == this)
        {
            Context context = getContext();

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(1, 1, 1, 1);

            ListView listView = new ListView(context);

            // A new adapter starts with nothing checked, so the stored mask is pushed into it
            // right after the field is assigned; setSelectedDays reaches it through that field.
            adapter = new lib3c_drop_days_adapter(this, items, null);

            setSelectedDays(selectedDays);

            listView.setAdapter(adapter);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            linearLayout.addView(listView, params);

            // The OK button shares this listener and takes the else branch below.
            final lib3c_button ok = new lib3c_button(context);
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(this);

            LinearLayout infoLayout = new LinearLayout(context);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(infoLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams info_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            info_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            infoLayout.addView(ok, info_params);

            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

            Paint paint = new Paint();
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, lib3c_settings.getFontSize(), displayMetrics));

            int max = 1;
            if (items != null)
                max = items.length;
            // Height in dip is (20 + font size) per row for the entries plus one extra row, plus
            // one divider per entry. For example, 7 entries at font size 16 give 36 × 8 = 288 dip
            // plus 7 dividers. The result is then cut to the space available under the button.
            float items_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (20 + lib3c_settings.getFontSize()) * (max + 1) + listView.getDividerHeight() * (max),
                    displayMetrics);

            popupWindow = new PopupWindow(linearLayout, this.getWidth(), (int) items_size, true);
            int avail_height = popupWindow.getMaxAvailableHeight(this);
            if (avail_height < items_size)
                popupWindow.setHeight(avail_height);

            // Touches outside the popup close it; returning false lets the event continue as
            // usual.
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

            // The outer layout gets the opposite background, so its 1 px padding draws a border
            // around the list and the OK area. A list color that resolves to 0 falls back to plain
            // white or black.
            if (lib3c_settings.getLightTheme())
            {
                popupWindow.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.background_light));

                linearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
                infoLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));

                int col = context.getResources().getColor(android.R.color.background_light);
                if (col != 0)
                    listView.setBackgroundColor(col);
                else
                    listView.setBackgroundColor(Color.WHITE);
            }
            else
            {
                popupWindow.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.background_dark));

                linearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
                infoLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));

                int col = context.getResources().getColor(android.R.color.background_dark);
                if (col != 0)
                    listView.setBackgroundColor(col);
                else
                    listView.setBackgroundColor(Color.BLACK);
            }

            popupWindow.setClippingEnabled(false);
            popupWindow.setOutsideTouchable(false);

            popupWindow.showAsDropDown(this);

            // Clearing the field marks the popup as closed for the touch interceptor, the OK path
            // and the next opening.
            popupWindow.setOnDismissListener(() -> popupWindow = null);
        }
        else
        {
            Log.d("3c.ui", "ccc71_drop_days: updating checked items");
            // Takes the adapter's array, which is the one setSelectedDays handed it and now holds
            // the user's toggles.
            if (adapter != null)
                checked_items = adapter.getSelected();
            if (popupWindow != null)
                popupWindow.dismiss();
            // The mask is rebuilt, the text redrawn and the result reported only when a listener
            // is set; without one, the checks are kept only in checked_items.
            if (onOK != null)
            {
                int days = 0;
                final int len = checked_items.length;
                // For example, checks on entries 1 and 3 give 2 | 8 = 10.
                for (int i = 0; i < len; ++i)
                {
                    if (checked_items[i])
                        days |= (1 << i);
                }

                Log.d("3c.ui", "ccc71_drop_days: selected " + days);

                // Stores the mask and redraws the button text before the listener sees the result.
                setSelectedDays(days);

                onOK.onOK(this, days);
            }
        }
    }
}
