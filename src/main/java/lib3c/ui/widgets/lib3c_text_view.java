package lib3c.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import lib3c.settings.lib3c_settings;

/**
 * Text view that starts at 70% of the font-size setting unless android:textSize is given.
 * setTextSize works as usual; setTextSizeInternal sets a size in sp from the settings.
 */
public class lib3c_text_view extends AppCompatTextView
{
    public lib3c_text_view(Context context)
    {
        this(context, null);
    }

    public lib3c_text_view(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public lib3c_text_view(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        // A size given in XML wins over the settings.
        if (!isInEditMode() && (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize") == null))
            super.setTextSize(lib3c_settings.getFontSize() * 0.7f);
    }

    public void setTextSizeInternal(float size)
    {
        super.setTextSize(size);
    }
}
