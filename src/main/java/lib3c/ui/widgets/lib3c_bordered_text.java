/*
 * Draws one text in nine TextViews from its layout: the center view and eight others by id. All
 * nine share the text, size and gravity. The center takes the main text color and the other eight
 * share an outline color. The default outline is half-transparent white outside night mode and
 * half-transparent black in night mode or the layout editor. XML attributes supply the text
 * resource, center color and gravity for all nine views.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;

import lib3c.lib3c_2;
import lib3c.ui.R;

public class lib3c_bordered_text extends FrameLayout
{
    private final TextView center;
    private final TextView left;
    private final TextView right;
    private final TextView top;
    private final TextView bottom;
    private final TextView top_left;
    private final TextView top_right;
    private final TextView bottom_left;
    private final TextView bottom_right;
    /**
     * Records the last color passed to setOutlineColor; the constructor's default outline is not
     * stored here.
     */
    private int outline_color;
    
    public lib3c_bordered_text(Context context)
    {
        this(context, null);
    }

    public lib3c_bordered_text(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // inflate from XML
        View root = inflate(context, R.layout.lib3c_bordered_text, this);
        
        // get sub components
        center = root.findViewById(R.id.tv_center);
        left = root.findViewById(R.id.tv_left);
        right = root.findViewById(R.id.tv_right);
        top = root.findViewById(R.id.tv_top);
        bottom = root.findViewById(R.id.tv_bottom);
        top_left = root.findViewById(R.id.tv_top_left_text);
        top_right = root.findViewById(R.id.tv_top_right_text);
        bottom_left = root.findViewById(R.id.tv_bottom_left_text);
        bottom_right = root.findViewById(R.id.tv_bottom_right_text);
        
        // Outline color: light when not in night mode, dark otherwise
        @ColorInt int outline = !isInEditMode() && (lib3c_2.getAppContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO ? 0x88ffffff : 0x88000000;
        
        // set outline alpha colors
        left.setTextColor(outline);
        // Same default outline for the eight surrounding views; the center keeps its own color.
        right.setTextColor(outline);
        top.setTextColor(outline);
        bottom.setTextColor(outline);
        top_left.setTextColor(outline);
        top_right.setTextColor(outline);
        bottom_left.setTextColor(outline);
        bottom_right.setTextColor(outline);
        
        // Text, center color and gravity come only from XML attributes.
        if (attrs != null) {
            // manage attributes
            manageAttrs(attrs);
        }
    }

    /**
     * android:text counts only as a resource reference; anything else reads as 0 and clears the
     * text. A missing textColor keeps the center's current color, and a missing layout_gravity
     * gives 0.
     */
    private void manageAttrs(AttributeSet attrs) 
    {
        // get text, text color and layout gravity
        setText(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0));
        setTextColor(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textColor", center.getCurrentTextColor()));
        int gravity = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "layout_gravity", 0);
        // Each child's params are cast to FrameLayout's LayoutParams, so every one of the nine
        // must sit directly in a FrameLayout.
        Log.d("3c.ui", "set layout gravity " + gravity);
        ((LayoutParams)center.getLayoutParams()).gravity = gravity;
        ((LayoutParams)left.getLayoutParams()).gravity = gravity;
        ((LayoutParams)right.getLayoutParams()).gravity = gravity;
        ((LayoutParams)top.getLayoutParams()).gravity = gravity;
        ((LayoutParams)bottom.getLayoutParams()).gravity = gravity;
        ((LayoutParams)top_left.getLayoutParams()).gravity = gravity;
        ((LayoutParams)top_right.getLayoutParams()).gravity = gravity;
        ((LayoutParams)bottom_left.getLayoutParams()).gravity = gravity;
        ((LayoutParams)bottom_right.getLayoutParams()).gravity = gravity;
    }

    /**
     * Changes only the center; the eight outline views keep their color.
     */
    public void setTextColor(int color)
    {
        center.setTextColor(color);
    }

    /**
     * Updates the eight outline views and leaves the center as is.
     */
    public void setOutlineColor(int outline_color)
    {
        this.outline_color = outline_color;
        left.setTextColor(outline_color);
        right.setTextColor(outline_color);
        top.setTextColor(outline_color);
        bottom.setTextColor(outline_color);
        top_left.setTextColor(outline_color);
        top_right.setTextColor(outline_color);
        bottom_left.setTextColor(outline_color);
        bottom_right.setTextColor(outline_color);
    }

    /**
     * Resource 0 clears all nine views instead of looking up a string.
     */
    public void setText(@StringRes int textResource) 
    {
        // Clear the text if no resource
        if (textResource != 0)
            setText(getContext().getString(textResource));
        else {
            setText("");
        }
    }
    
    /**
     * The same size on all nine keeps the outline copies the same size as the center text.
     */
    public void setTextSize(float size) 
    {
        center.setTextSize(size);
        left.setTextSize(size);
        right.setTextSize(size);
        top.setTextSize(size);
        bottom.setTextSize(size);
        top_left.setTextSize(size);
        top_right.setTextSize(size);
        bottom_left.setTextSize(size);
        bottom_right.setTextSize(size);        
    }

    /**
     * Writes the text to all nine views so the outline copies match the center.
     */
    public void setText(CharSequence text)
    {
        center.setText(text);
        left.setText(text);
        right.setText(text);
        top.setText(text);
        bottom.setText(text);
        top_left.setText(text);
        top_right.setText(text);
        bottom_left.setText(text);
        bottom_right.setText(text);
    }
}
