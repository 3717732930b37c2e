/*
 * A pull-to-refresh layout whose spinner colors and shadows follow the theme and usage color.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import lib3c.settings.lib3c_settings;

public class lib3c_swipe_refresh extends SwipeRefreshLayout {

	public lib3c_swipe_refresh(Context context) {
		this(context, null);
	}

	public lib3c_swipe_refresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (!isInEditMode()) {
			boolean light = lib3c_settings.getLightTheme();
			int colorDark = lib3c_settings.getUsageColor();
			// Alternates the spinner between the usage color and black on a light theme or white
			// on a dark one.
			int colorLight = light ? 0xFF000000 : 0xFFFFFFFF;
			setColorSchemeColors(colorDark, colorLight, colorDark);
			// ANDing with 0x80FFFFFF halves an opaque alpha for the spinner background.
			setProgressBackgroundColorSchemeColor(colorDark & 0x80FFFFFF);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				setOutlineAmbientShadowColor(light ? 0x80000000 : Color.GREEN);
				setOutlineSpotShadowColor(light ? 0x40000000 : Color.BLUE);
			}
		}
	}

}
