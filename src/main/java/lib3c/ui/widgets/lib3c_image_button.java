/*
 * An image button that themes its icon and background from lib3c_settings and shows its content
 * description as a toast on long click. The constructor reads the raw src or srcCompat attribute,
 * recolors it by tint or hue, then applies the configured button background. setImageResource
 * repeats the icon theming for icons set later. setOnLongClickListener stores outside listeners
 * instead of registering them. onLongClick calls the stored listener first and falls back to the
 * toast when it returns false.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import lib3c.settings.lib3c_settings;
import lib3c.ui.utils.lib3c_drawables;
import lib3c.ui.utils.lib3c_hue_drawables;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_image_button extends AppCompatImageButton implements View.OnLongClickListener
{
	public lib3c_image_button(Context context) 
	{
		this(context, null);
	}
	
	public lib3c_image_button(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		boolean need_background = true;

		if (!isInEditMode())
		{
			if (lib3c_settings.getIconColorTheme())
			{
				Log.d("3c.ui", "Theming image on " + this);
				if (attrs != null)
				{
					String icon = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
					if (icon == null)
						icon = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "srcCompat");
					if (icon != null && icon.startsWith("@"))
					{
						Log.d("3c.ui", "Theming image with " + icon);
						// A resource reference in the attribute set reads as '@' followed by the
						// numeric id, so the text after '@' is parsed as the id.
						int resid = Integer.parseInt(icon.substring(1));
						if (lib3c_settings.getMaterialTheme()) {
							Log.d("3c.ui", "Theming image with tint method on " + resid);
							setImageDrawable(lib3c_drawables.getTintDrawable(context, resid));
						} else {
							Log.d("3c.ui", "Theming image with hue method on " + resid);
							lib3c_hue_drawables.setHueDrawable(context, this, resid);
							if (!isEnabled())
								setColorFilter(0x80ffffff, PorterDuff.Mode.MULTIPLY);
						}
					}
					String bg = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background");
					// A background of "#0" in the layout turns off the styled background below.
					if (bg != null && bg.equals("#0"))
						need_background = false;
				}
			}
		}
		
		// apply the configured button style unless the background is explicitly disabled
		if (need_background && !isInEditMode())
		{
			int buttonStyle = lib3c_ui_utils.getButtonStyle(context);
			// Style 0 clears the background. Positive styles index button_backgrounds from 1, so
			// style 1 uses entry 0. Negative values leave the background unchanged.
			if (buttonStyle == 0)
				setBackgroundColor(Color.TRANSPARENT);
			else if (buttonStyle > 0)
			{
				Log.d("3c.ui.utils", "Theming image view " + this + " / " + buttonStyle);
				// Only buttons that already have a background are restyled.
				if (getBackground() != null)
				{
					final float scale = getContext().getResources().getDisplayMetrics().density;
					setBackgroundResource(lib3c_ui_utils.button_backgrounds[buttonStyle - 1]);
					// 5 dp of padding and 1 dp of margins are converted to pixels by density, e.g.
					// 10 px and 2 px at density 2.0.
					int padding = (int) (5.0f * scale);
					setPadding(padding, padding, padding, padding);
					// Styles 13 and above are also tinted with the usage color by multiplication.
					if (buttonStyle >= 13) 
					{
						setSupportBackgroundTintMode(PorterDuff.Mode.MULTIPLY);
						setSupportBackgroundTintList(ColorStateList.valueOf(lib3c_settings.getUsageColor()));
					}
					ViewGroup.LayoutParams lparams = getLayoutParams();
					if (lparams instanceof ViewGroup.MarginLayoutParams)
					{
						ViewGroup.MarginLayoutParams mlparams = (ViewGroup.MarginLayoutParams) lparams;
						int margin = (int) (1.0f * scale);
						mlparams.setMargins(margin, margin, margin, margin);
					}
				}
			}
		}
		
		// long clicks are always routed through onLongClick
		setOnLongClickListener(this);
	}
	
	@Override
	public void setImageResource(int res)
	{
		if (lib3c_settings.getIconColorTheme())
		{
			if (lib3c_settings.getMaterialTheme()) {
				Log.d("3c.ui", "Theming image with tint method on " + res);
				setImageDrawable(lib3c_drawables.getTintDrawable(getContext(), res));
			} else {
				Log.d("3c.ui", "Theming image with hue method on " + res);
				lib3c_hue_drawables.setHueDrawable(getContext(), this, res);
				final float scale = getContext().getResources().getDisplayMetrics().density;
				int padding = (int) (10.0f * scale);
				setPadding(padding, padding, padding, padding);
				if (!isEnabled())
					setColorFilter(0x80ffffff, PorterDuff.Mode.MULTIPLY);
			}
		}
		else
		{
			Log.d("3c.ui", "Theming image with standard method on " + res);
			super.setImageResource(res);
		}
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener listener)
	{
		// Only this object is registered with the framework. Any other listener, including null,
		// is kept in mOnLongClickListener. The constructor's call with this installs the routing.
		if (listener == this)
			super.setOnLongClickListener(listener);
		else
			this.mOnLongClickListener = listener;
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Disabled buttons are dimmed by multiplying with half-transparent white. Enabling removes
		// any color filter, including one set during hue theming.
		if (enabled)
			setColorFilter(null);
		else
			setColorFilter(0x80ffffff, PorterDuff.Mode.MULTIPLY);
	}

	// ====================================================================
	// Long clicks go to the registered listener first and fall back to
	// showing the content description as a tooltip
	// ====================================================================
	
	private OnLongClickListener mOnLongClickListener;
	
	@Override
	public boolean onLongClick(View v) 
	{
		if (mOnLongClickListener != null)
		{
			// decide if we should try default handler
			if (!mOnLongClickListener.onLongClick(v))
				return handleLongClick();
			else
				return true;
		}
		else
			return handleLongClick();
	}
	
	private boolean handleLongClick()
	{
		CharSequence descr = getContentDescription();
		if (descr == null)
			return false;
		String tip = descr.toString();
		if (tip.length() == 0)
			return false;
		
		int xy[] = new int[2];
		getLocationInWindow(xy);
		Toast toast = Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT);
		// Places the toast near the button, shifted left 12 px per two characters of text and 128
		// px above it. E.g. a 10-character tip on a button at x 300 lands at x 240.
		toast.setGravity(Gravity.TOP | Gravity.START, xy[0] - tip.length() / 2 * 12, xy[1] - 128);
		toast.show();
		return true;
	}
}
