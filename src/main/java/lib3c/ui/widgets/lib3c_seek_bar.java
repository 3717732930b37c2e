/*
 * A seek bar whose thumb and progress track are tinted with the usage color from settings, or with
 * a fixed color in edit mode.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import lib3c.settings.lib3c_settings;

public class lib3c_seek_bar extends AppCompatSeekBar
{
	public lib3c_seek_bar(Context context)
	{
		this(context, null);
	}

    public lib3c_seek_bar(Context context, AttributeSet attrs)
    {
		super(context, attrs);
        // The XML android:enabled value, defaulting to true, is applied through setEnabled after
        // construction.
        if (attrs != null) {
            setEnabled(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true));
        }
    }

	@Override
	public void setThumb(Drawable thumb) {
		// A null thumb is passed on untinted.
		if (thumb != null)
			thumb.setTint(isInEditMode() ? 0xff33b5e5 : lib3c_settings.getUsageColor());
		super.setThumb(thumb);
	}

    @Override
    public void setProgressDrawable(Drawable drawable) {
        drawable.setTint(isInEditMode() ? 0xff33b5e5 : lib3c_settings.getUsageColor());
		super.setProgressDrawable(drawable);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
    }
}
