/*
 * Builds a basic browse entry from an icon and a single-line name. With base 0 the two sit side by
 * side in a horizontal row with a 42dp square icon. With a non-zero base they stack vertically,
 * the icon base dp wide and three quarters as tall. Subclasses use mIcon and mFileName directly to
 * add controls or restyle them.
 */
package lib3c.ui.browse.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import lib3c.settings.lib3c_settings;
import lib3c.ui.browse.ilib3c_ui_browse_icon;
import lib3c.ui.utils.lib3c_hue_drawables;
import lib3c.ui.utils.lib3c_ui_utils;
import lib3c.ui.widgets.lib3c_text_view;

public class lib3c_browse_item extends LinearLayout implements ilib3c_ui_browse_icon {
    @SuppressWarnings("unused")
    public lib3c_browse_item(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public lib3c_browse_item(Context context) {
        super(context);
    }

    /**
     * Theme default colour of the name, captured after the view is created so setDefaultTextColor
     * can restore it.
     */
    protected int default_color;
    protected AppCompatImageView mIcon;
    protected TextView mFileName;

    public lib3c_browse_item(Context context, int icon, String name) {
        this(context, icon, name, 0);
    }

    /**
     * base is a size in dp and also picks the layout: 0 gives a horizontal row, any other value a
     * vertical tile.
     */
    public lib3c_browse_item(Context context, int icon, String name, int base) {
        super(context);

        // get density to convert dp to pixels
        float density = getResources().getDisplayMetrics().density;

        // set our layout and params
        this.setOrientation(base != 0 ? VERTICAL : HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        // add our icon with reasonable default size for m3c_
        mIcon = new AppCompatImageView(context);
        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (lib3c_settings.getIconColorTheme())
            lib3c_hue_drawables.setHueDrawable(context, mIcon, icon);
        else
            mIcon.setImageResource(icon);
        // Adds 5dp of padding on each side, taken from inside the icon's fixed size.
        mIcon.setPadding((int)(5*density), (int)(5*density), (int)(5*density), (int)(5*density));

        // For a tile with base 64 at density 2, size is 128px and the icon is 128 by 96px. A row
        // icon is 42dp square.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base != 0 ? base : 42, getResources().getDisplayMetrics());
        if (base != 0)
            this.addView(mIcon, new LinearLayout.LayoutParams(size, 3*size / 4));
        else
            this.addView(mIcon, new LinearLayout.LayoutParams(size, size));
        ((LinearLayout.LayoutParams)(mIcon.getLayoutParams())).gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

        // add our name / link
        mFileName = new lib3c_text_view(context);
        mFileName.setSingleLine();
        mFileName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        mFileName.setText(name);
        // Rows centre the name vertically beside the icon; tiles centre it horizontally below the
        // icon.
        mFileName.setGravity(base == 0 ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        this.addView(mFileName, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        default_color = mFileName.getTextColors().getDefaultColor();
    }

    @Override
    public void setIcon(Bitmap bitmap) {
        // Cancels any hue drawable set up for the icon before the bitmap is shown.
        lib3c_hue_drawables.cancelHueDrawable(mIcon);
        mIcon.setImageBitmap(bitmap);
    }

    public void setIcon(int icon_res) {
        Context context = getContext();
        // With the icon colour theme on, the resource goes through lib3c_hue_drawables; otherwise
        // it is set as is.
        if (lib3c_settings.getIconColorTheme())
            lib3c_hue_drawables.setHueDrawable(context, mIcon, icon_res);
        else
            mIcon.setImageResource(icon_res);
    }

    public void setFileName(String name) {
        mFileName.setText(name);
    }

    public void setTextSize(float size) {
        mFileName.setTextSize(size);
    }

    public void setDefaultTextColor() {
        mFileName.setTextColor(default_color);
    }

    public void setTextColor(int color) {
        mFileName.setTextColor(color);
    }

    public void setTextItalic(boolean italic) {
        lib3c_ui_utils.switchTextItalic(mFileName, italic);
    }
}
