/*
 * A switch that sets a minimum touch height, tints its thumb with the usage color, scales its text
 * and pads it vertically by density. Its track is tinted with the usage color only while checked.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Switch;

import lib3c.settings.lib3c_settings;

public class lib3c_switch extends Switch {

	/**
	 * Constructor
	 *
	 * @param context App context
	 */
	public lib3c_switch(Context context) {
		this(context, null);
	}

	/**
	 * Constructor
	 *
	 * @param context App context
	 * @param attrs   XML attributes
	 */
	public lib3c_switch(Context context, AttributeSet attrs) {
		super(context, attrs);

		// minimum height of 48dp
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// With a density of 2 this gives a minimum height of 96 pixels.
		setMinHeight((int) (48 * metrics.density));

		if (!isInEditMode()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				setThumbTintList(ColorStateList.valueOf(lib3c_settings.getUsageColor()));
			}
			setTextSize(0.7f * lib3c_settings.getFontSize());
			
			int padding = 0;
			if (attrs != null) {
				// Reads android:padding from the XML attributes as an int, defaulting to 0, and
				// adds it on every side below.
				padding = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "padding", 0);
			}

			// calculate padding depending on density
			metrics = getContext().getResources().getDisplayMetrics();
			// For a density of 3 this is 45 pixels, which is added to the top and bottom padding
			// along with the XML padding.
			int padding_vertical = (int) (15 * metrics.density);
			setPadding(padding, padding_vertical + padding, padding, padding_vertical + padding);			
		}
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		Drawable track = getTrackDrawable();
		if (track != null) {
			if (checked) {
				// MULTIPLY blends the usage color into the track only while the switch is checked;
				// an unchecked switch clears the filter and shows the plain track.
				track.setColorFilter(lib3c_settings.getUsageColor(), PorterDuff.Mode.MULTIPLY);
			} else {
				track.setColorFilter(null);
			}
		}
	}
}
