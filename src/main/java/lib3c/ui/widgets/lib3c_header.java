/*
 * A bold header text view whose size and color come from lib3c_settings, with fixed fallbacks in
 * the layout editor. setTextSize is overridden to ignore every call. setEnabled recolors the text
 * and dims it to half alpha when the view is disabled.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import lib3c.settings.lib3c_settings;

public class lib3c_header extends AppCompatTextView
{
	public lib3c_header(Context context) 
	{
		this(context, null);
	}
	
	public lib3c_header(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		if (!isInEditMode())
		{
			// Calls super directly because this class's own setTextSize ignores every call.
			super.setTextSize(lib3c_settings.getFontSize());
			setTextColor(lib3c_settings.getUsageColor());
		}
		else
		{
			setTextSize(14);
			setTextColor(0xff33b5e5);
		}
		setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		setEnabled(isEnabled());
	}

	// does not allow changing text size
	@Override
	public void setTextSize(float size) {}
	
	@Override
	public void setEnabled(boolean enabled) 
	{
		super.setEnabled(enabled);
		if (isEnabled())
		{
			if (!isInEditMode())
				setTextColor(lib3c_settings.getUsageColor());
			else
				setTextColor(0xff33b5e5);
		}
		else
		{
			// Masking the alpha byte to 0x80 keeps the hue but draws it at about half opacity.
			if (!isInEditMode())
				setTextColor(lib3c_settings.getUsageColor() & 0x80ffffff);
			else
				setTextColor(0x8033b5e5);
		}
	}
}
