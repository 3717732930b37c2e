/*
 * Bold header label whose size is pinned to 70% of the configured font size and whose color is the
 * configured usage color, or a fixed blue in the layout editor. setTextSize is overridden to do
 * nothing, so the constructor must call the super version to apply the size.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import lib3c.settings.lib3c_settings;

public class lib3c_label_header extends AppCompatTextView
{
    public lib3c_label_header(Context context) {
        this(context, null);
    }

    public lib3c_label_header(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // init internal size from settings
        if (!isInEditMode())
        {
            super.setTextSize(lib3c_settings.getFontSize() * 0.7f);
            setTextColor(lib3c_settings.getUsageColor());
        }
        else
        {
            setTextColor(0xff33b5e5); // Blue
        }

        // bold font
        setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    @Override
    public void setTextSize(float size)
    {
        // do nothing - main reason for this class
    }
}
