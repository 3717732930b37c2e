/*
 * Draws one drawable in nine image views from its layout: the center view and eight others by id.
 * All nine share the drawable. The center takes the main tint and the other eight share an outline
 * tint. The default outline is half-transparent white outside night mode and half-transparent
 * black in it. XML attributes supply the drawable and main tint; without attributes a loading
 * drawable is shown with a main tint opposite to the outline.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

import lib3c.lib3c_2;
import lib3c.ui.R;

public class lib3c_bordered_image extends FrameLayout
{
    /**
     * The only view that setTintColor(int) changes.
     */
    private final AppCompatImageView center;
    private final AppCompatImageView left;
    private final AppCompatImageView right;
    private final AppCompatImageView top;
    private final AppCompatImageView bottom;
    private final AppCompatImageView top_left;
    private final AppCompatImageView top_right;
    private final AppCompatImageView bottom_left;
    private final AppCompatImageView bottom_right;

    
    public lib3c_bordered_image(Context context)
    {
        this(context, null);
    }

    public lib3c_bordered_image(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // inflate from XML
        View root = inflate(context, R.layout.lib3c_bordered_image, this);
        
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
        @ColorInt int outline = (lib3c_2.getAppContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO ? 0x88ffffff : 0x88000000;
        
        // set outline alpha colors
        setTintColor(left, outline);
        // For example, outside night mode every outline view is multiplied by 0x88ffffff, which
        // keeps its colors at about 53% opacity.
        setTintColor(left, outline);
        setTintColor(right, outline);
        setTintColor(top, outline);
        setTintColor(bottom, outline);
        setTintColor(top_left, outline);
        setTintColor(top_right, outline);
        setTintColor(bottom_left, outline);
        setTintColor(bottom_right, outline);
        
        // Without attributes the center is opaque black against a white outline, or opaque white
        // against a black one.
        if (attrs != null) {
            // manage attributes
            manageAttrs(attrs);
        }
        else {
            setImageResource(R.drawable.loading);
            setTintColor(outline == 0x88ffffff ? 0xFF000000 : 0xFFFFFFFF);
        }
    }

    /**
     * A missing android:src gives resource 0, and a missing android:color gives opaque white.
     */
    private void manageAttrs(AttributeSet attrs) 
    {
        // get image and color
        setImageResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0));
        setTintColor(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "color", 0xffffffff));
    }

    /**
     * Leaves the eight outline views unchanged.
     */
    public void setTintColor(int color)
    {
        setTintColor(center, color);
    }
    
    /**
     * A single empty state set matches every view state, so the color holds whether pressed,
     * focused or idle. MULTIPLY by 0x88000000 turns the drawable into half-transparent black.
     */
    public void setTintColor(AppCompatImageView v, int color)
    {
        // force a unique colorstate
        v.setImageTintMode(PorterDuff.Mode.MULTIPLY);
        //noinspection RedundantArrayCreation
        v.setImageTintList(new ColorStateList(new int[][] { new int[0] }, new int[] { color }));
    }

    /**
     * Gives all nine views the same resource so the outline copies keep the center's shape.
     */
    public void setImageResource(@DrawableRes int resid)
    {
        center.setImageResource(resid);
        left.setImageResource(resid);
        right.setImageResource(resid);
        top.setImageResource(resid);
        bottom.setImageResource(resid);
        top_left.setImageResource(resid);
        top_right.setImageResource(resid);
        bottom_left.setImageResource(resid);
        bottom_right.setImageResource(resid);
    }
    
    /**
     * Retints the eight outline views and leaves the center's tint as is.
     */
    public void setOutlineColor(int outline_color)
    {
        setTintColor(left, outline_color);
        setTintColor(left, outline_color);
        setTintColor(right, outline_color);
        setTintColor(top, outline_color);
        setTintColor(bottom, outline_color);
        setTintColor(top_left, outline_color);
        setTintColor(top_right, outline_color);
        setTintColor(bottom_left, outline_color);
        setTintColor(bottom_right, outline_color);
    }
}
