/*
 * A button that applies user settings outside the layout editor. When remove-icons is on and the
 * button has text, it drops compound drawables. hasText, set by the constructor and setText, makes
 * each drawable setter keep dropping them. Without an XML textSize the font is 0.7 times the
 * font-size setting. A saved style index picks a transparent or listed background, with padding,
 * an optional usage-color tint and a text color matching the style and theme.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import lib3c.settings.lib3c_settings;
import lib3c.ui.utils.lib3c_colors;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_button extends lib3c_raw_button
{
    /**
     * True while remove-icons is on and the last text set was non-empty. It has no initializer, so
     * a value set by setText during the superclass constructor is not reset afterwards.
     */
    private boolean hasText;

    public lib3c_button(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Drops any drawables that came from XML when the button already has text.
        if (!isInEditMode() && lib3c_settings.getRemoveIcons(context) && getText() != null && getText().length() != 0) {
            hasText = true;
            super.setCompoundDrawables(null,  null,  null,  null);
        }
        
        // default to small font size
        String textSize = (attrs != null ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize") : null);
        // For example, a font-size setting of 16 gives 11.2 sp, the same size used in the editor.
        if (textSize == null) {
            if (isInEditMode())
                setTextSize(11.2f);
            else
                setTextSize(lib3c_settings.getFontSize() * 0.7f);
        }
        
        // get saved button background and override
        int bg = !isInEditMode() ? lib3c_ui_utils.getButtonStyle(context) : -1;
        // In the editor bg is -1, so no style is applied.
        if (bg >= 0) {
            if (bg == 0) {
                setBackgroundColor(Color.TRANSPARENT);
            } else {
                Log.w("3c.ui", "Changing button background to " + (bg - 1));
                // Stored styles count from 1, so style 1 uses entry 0 of button_backgrounds.
                setBackgroundResource(lib3c_ui_utils.button_backgrounds[bg - 1]);
                // colorable - force button colors
                if (bg >= 13 && bg <= 14) {
                    // Styles 13 and 14, entries 12 and 13, are multiplied by the usage color.
                    setSupportBackgroundTintMode(PorterDuff.Mode.MULTIPLY);
                    setSupportBackgroundTintList(ColorStateList.valueOf(lib3c_settings.getUsageColor()));
                }
            }
            
            // pad them because our regular padding makes them too small
            float dpi = getContext().getResources().getDisplayMetrics().density;
            // Truncated to whole pixels; at density 2 this is 12 px horizontally and 16 px
            // vertically.
            int padding_h = (int) (6 * dpi);
            int padding_v = (int) (8 * dpi);
            setPadding(padding_h, padding_v, padding_h, padding_v);
            
            // set theme color according to background style
            boolean odd_style = (bg - 1) % 2 != 0;
            // Parity of the entry index picks the text color only when it matches the theme. For
            // example, style 1 is entry 0, which is even, so on a dark theme it gets
            // primary_text_dark. Any mismatch keeps the current color.
            if (odd_style == lib3c_settings.getLightTheme()) {
                if (odd_style)
                    setTextColor(lib3c_colors.getColor(getContext(), android.R.color.primary_text_light));
                else
                    setTextColor(lib3c_colors.getColor(getContext(), android.R.color.primary_text_dark));
            }
        }
    }
    
    public lib3c_button(Context context)
    {
        this(context, null);
    }


    @Override
    public void setText(CharSequence s, TextView.BufferType type) {
        super.setText(s, type);
        // Recomputed on each call, so clearing the text or turning the setting off lets later
        // drawable setters work again.
        if (!isInEditMode() && lib3c_settings.getRemoveIcons(getContext()) && s != null && s.length() != 0) {
            hasText = true;
            super.setCompoundDrawables(null,  null,  null,  null);
        } else
            hasText = false;
    }
    
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // While hasText holds, requested drawables are discarded and none are shown.
        if (!isInEditMode() && lib3c_settings.getRemoveIcons(getContext()) && hasText)
            super.setCompoundDrawables(null,  null,  null,  null);
        else
            super.setCompoundDrawables(left, top, right, bottom);
    }
    
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        // Same rule for resource ids; the cleared case goes through setCompoundDrawables.
        if (!isInEditMode() && lib3c_settings.getRemoveIcons(getContext()) && hasText)
            super.setCompoundDrawables(null,  null,  null,  null);
        else
            super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
    
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Same rule for drawables set with intrinsic bounds.
        if (!isInEditMode() && lib3c_settings.getRemoveIcons(getContext()) && hasText)
            super.setCompoundDrawables(null,  null,  null,  null);
        else
            super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
    
    @Override
    public void setCompoundDrawablesRelative(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Same rule for start and end drawables; clearing uses the non-relative setter.
        if (!isInEditMode() &&  lib3c_settings.getRemoveIcons(getContext()) && hasText)
            super.setCompoundDrawables(null,  null,  null,  null);
        else
            super.setCompoundDrawablesRelative(left, top, right, bottom);
    }
    
    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int left, int top, int right, int bottom) {
        // Same rule for relative resource ids.
        if (!isInEditMode() &&  lib3c_settings.getRemoveIcons(getContext()) && hasText)
            super.setCompoundDrawables(null,  null,  null,  null);
        else
            super.setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
    }
    
    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Same rule for relative drawables with intrinsic bounds.
        if (!isInEditMode() &&  lib3c_settings.getRemoveIcons(getContext()) && hasText)
            super.setCompoundDrawables(null,  null,  null,  null);
        else
            super.setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
    }
}
