/*
 * Shows a time on a themed button and, on click, opens a TimePicker in a popup below it. The
 * button holds one Date, current_time, which setCurrentTime must supply before the first click.
 * The popup's OK button feeds the picker's hour and minute into onTimeChanged, which updates that
 * Date in place, refreshes the label, notifies the listener and dismisses the popup. Once the
 * popup is laid out, onGlobalLayout measures it against the screen and re-shows it shifted when it
 * would run past the bottom or right edge. pw is cleared in onDismiss, so it is non-null only
 * while a popup is showing.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.utils.lib3c_colors;
import lib3c.ui.utils.lib3c_drawables;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_drop_time extends AppCompatButton implements View.OnClickListener, TimePicker.OnTimeChangedListener, PopupWindow.OnDismissListener, ViewTreeObserver.OnGlobalLayoutListener
{
	/**
	 * Shared with the caller: setCurrentTime stores the given Date itself, and onTimeChanged
	 * changes its hours and minutes in place.
	 */
	private Date                current_time;
	private OnTimeChangedListener onTimeChanged;
	private TimePicker tp;
	private PopupWindow pw;
	private View popupView;
	
	public void setOnTimeChanged(OnTimeChangedListener onTimeChanged)
	{
		this.onTimeChanged = onTimeChanged;
	}

	public lib3c_drop_time(Context context)
	{
		this(context, null);
	}

	public lib3c_drop_time(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (!isInEditMode())
		{
			if (lib3c_settings.getLightTheme()) setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.av_down_light, 0);
			else setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.av_down, 0);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				setCompoundDrawableTintList(ColorStateList.valueOf(lib3c_settings.getUsageColor()));
			}
		}
		else setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.av_down, 0);
		final float scale = getResources().getDisplayMetrics().density;
		// 10 density-independent pixels, e.g. 20 px at density 2.0, used around the text and
		// between text and arrow.
		int pixels = (int) (10*scale);
		setMaxLines(1);
		setCompoundDrawablePadding(pixels);
		setPadding(pixels, 0, pixels, 0);
		setMinHeight(0);
		// Text is 70% of the app-wide font size setting.
		if (!isInEditMode()) setTextSize(lib3c_settings.getFontSize()*0.7f);
		setOnClickListener(this);
		if (attrs != null)
		{
			// An android:src value of @ followed by a numeric resource id replaces the arrow; a
			// value that fails to parse keeps the default arrow.
			String drawable = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
			if (drawable != null && drawable.startsWith("@"))
			{
				try
				{
					setCompoundDrawablesWithIntrinsicBounds(0, 0, Integer.parseInt(drawable.substring(1)), 0);
				}
				catch (Exception ignored)
				{
				}
			}
		}
		if (!isInEditMode()) lib3c_ui_utils.themeButton(this, context);
		setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	}

	private void setTextTime()
	{
		String mask;
		// Follows the device's 12/24-hour setting: 14:05 shows as 14:05, or as 02:05 PM under an
		// English locale.
		if (DateFormat.is24HourFormat(getContext())) mask = "HH:mm";
		else mask = "hh:mm aa";
		SimpleDateFormat sdf = new SimpleDateFormat(mask, Locale.getDefault());
		setText(sdf.format(current_time));
	}

	public void setCurrentTime(Date time)
	{
		// Skips the work when the same time is set again, so label and picker change only on a
		// real change.
		if (current_time == null || !current_time.equals(time))
		{
			current_time = time;
			setTextTime();
			if (tp != null)
			{
				// Keeps an open picker in step with a time set from code.
				tp.setCurrentHour(time.getHours());
				tp.setCurrentMinute(time.getMinutes());
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// Clicks on the button itself open the popup; the only other view wired to this listener
		// is the popup's OK button.
		if (view == this)
		{
			Context context = getContext();
			context.setTheme(lib3c_ui_utils.getDialogStyle());

			LayoutInflater layoutInflater = LayoutInflater.from(context);
			popupView = layoutInflater.inflate(R.layout.at_drop_time, null, false);
			
			tp = popupView.findViewById(R.id.tp_time);
			tp.setCurrentHour(current_time.getHours());
			tp.setCurrentMinute(current_time.getMinutes());
			tp.setIs24HourView(DateFormat.is24HourFormat(context));
			tp.setBackground(null);
			
			lib3c_button bok = popupView.findViewById(R.id.button_ok);
			bok.setOnClickListener(this);

			pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			Log.d("3c.ui", "Showing drop down time with height: " + pw.getHeight() + " vs " + pw.getMaxAvailableHeight(this));
			// Returning false lets the popup handle each touch normally; only a touch outside it
			// closes it.
			pw.setTouchInterceptor((view1, motionEvent) -> {
                if (((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_OUTSIDE) && pw != null)
                {
                    pw.dismiss();
                }
                return false;
            });
			pw.setTouchable(true);
            pw.setFocusable(true);
			pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

			// Tints the picker's header, taken as the first child of its first child, only when
			// that view already has a background.
			View view2 = tp.getChildAt(0);
			if (view2 instanceof ViewGroup) view2 = ((ViewGroup) view2).getChildAt(0);
			if (view2 != null && view2.getBackground() != null)
			{
				view2.setBackgroundColor(lib3c_settings.getUsageColor());
			}
			LinearLayout ll = popupView.findViewById(R.id.ll);

			int bd = lib3c_colors.getColor(context, android.R.color.background_dark);
			int bl = lib3c_colors.getColor(context, android.R.color.background_light);
			if (lib3c_settings.getLightTheme())
			{
				pw.setBackgroundDrawable(lib3c_drawables.getDrawable(context, android.R.color.background_light));
				// The outer popup view gets the opposite background to the inner layout and
				// picker, giving a contrasting border.
				popupView.setBackgroundColor(bd);
				ll.setBackgroundColor(bl);
				tp.setBackgroundColor(bl);
			}
			else
			{
				pw.setBackgroundDrawable(lib3c_drawables.getDrawable(context, android.R.color.background_dark));
				popupView.setBackgroundColor(bl);
				ll.setBackgroundColor(bd);
				tp.setBackgroundColor(bd);
			}

			// set Popupwindow Properties
			pw.setClippingEnabled(false);
			pw.setOutsideTouchable(false);
            pw.showAsDropDown(this);
			pw.setOnDismissListener(this);
			
			// The popup's real size is known only after layout, so placement is corrected in
			// onGlobalLayout.
			popupView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
		else
		{
			onTimeChanged(tp, tp.getCurrentHour(), tp.getCurrentMinute());
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		Log.d("3c.ui", "Time changed to:" + hourOfDay + ":" + minute);
		// The listener fires only when hour or minute really changed, but the popup is dismissed
		// either way.
		if (current_time.getMinutes() != minute || current_time.getHours() != hourOfDay)
		{
			current_time.setMinutes(minute);
			current_time.setHours(hourOfDay);
			setTextTime();

			if (onTimeChanged != null) onTimeChanged.onTimeChanged(this, hourOfDay, minute);
		}
		if (pw != null) pw.dismiss();
	}


	@Override
	public void onDismiss()
	{
		pw = null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout()
	{
		Context context = popupView.getContext();
		// Removed at once so the correction runs for the first layout only and re-showing does not
		// trigger it again.
		popupView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		int popupHeight = popupView.getHeight();
		int statusBarHeight = 0;
		if (!ViewConfiguration.get(context).hasPermanentMenuKey())
		{
			int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				Log.d("3c.ui", "Getting nav bar height: " + context.getResources().getDimensionPixelSize(resourceId));
			}
		}
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

		int[] locations = new int[2];
		getLocationOnScreen(locations);

		// Example: screen 1920 px high and popup 600 px give screenTotal 1320; a button at y 1400
		// and 100 px high gives bottomtotal 1500, 180 px too low.
		int bottomtotal = locations[1]+getHeight();
		int screenTotal = screenHeight+statusBarHeight-popupHeight;
		if (screenTotal < 0) screenTotal = 0;
		Log.d("3c.ui", "Getting popup height details: " +  bottomtotal + " / " +  screenTotal + " using screen " + screenHeight + " / " + statusBarHeight + " / " + popupHeight);

		int popupWidth = popupView.getWidth();
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		int righttotal = locations[0]+popupWidth;
		Log.d("3c.ui", "Getting popup width details: " +  righttotal + " / " +  screenWidth + " / " + popupWidth);

        if (bottomtotal > screenTotal || righttotal > screenWidth)
		{
			PopupWindow window = pw;
            if (window != null)
			{
				window.dismiss();
				// dismiss() clears pw through onDismiss, keep the window for re-showing
				pw = window;
				if (righttotal > screenWidth) window.setWidth(popupWidth);
				// Continuing with screen width 1080, button at x 700 and a 500 px popup,
				// righttotal is 1200, so the popup is re-shown at offsets -120 and -180, moving it
				// left and up onto the screen.
				pw.showAsDropDown(this, screenWidth-righttotal, screenTotal-bottomtotal);
            }
        }
	}

	public interface OnTimeChangedListener
	{
		void onTimeChanged(lib3c_drop_time drop_time, int hourOfDay, int minute);
	}
}
