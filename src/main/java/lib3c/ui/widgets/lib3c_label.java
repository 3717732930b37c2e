package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;

/**
 * Label whose size always follows the font setting. External setTextSize calls are ignored.
 */
public class lib3c_label extends AppCompatTextView
{
    public lib3c_label(Context context) {
        this(context, null);
    }

    public lib3c_label(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // init internal size from settings
        if (!isInEditMode())
        {
            // Calls super because this class's own setTextSize does nothing.
            super.setTextSize(lib3c_settings.getFontSize() * 0.7f);

            /*
             * Read the text color from the passed XML properties
             */
            int base = 0;
            if (attrs != null)
            {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextAppearance, 0, 0);

                // A textColor of 0 is treated as unset and replaced by the theme default below.
                base = a.getInt(R.styleable.TextAppearance_android_textColor, 0);

                /* done */
                a.recycle();
            }

            /*
             * Now set colors
             */
            int[][] states = {
                { -android.R.attr.state_enabled }, /* disabled */
                { 0 } /* any other state */
            };

            // grey when disabled, theme default unless set in XML
            int textColor[] = {0x80808080, base != 0 ? base : (lib3c_settings.getLightTheme() ? 0xff000000 : 0xffffffff)};

            // The first matching state wins, so the disabled entry must come before the catch-all
            // {0}.
            setTextColor(new ColorStateList(states, textColor));
        }
    }

    @Override
    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);
    }

    @Override
    public void setTextSize(float size)
    {
        // do nothing - main reason for this class
    }
}
