/*
 * Shows a row for adding a favourite: an icon, a "new" button with an optional start drawable
 * shrunk to 18dp, and a "from provider" button that fills the remaining width. Clicks on both
 * buttons go through onClick, which calls the matching method of the single OnNewListener. The
 * text size and colour setters change only the "new" button.
 */
package lib3c.ui.browse.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.browse.ilib3c_ui_browse_icon;
import lib3c.ui.utils.lib3c_hue_drawables;
import lib3c.ui.widgets.lib3c_button;

@SuppressWarnings("UnusedDeclaration")
public class lib3c_browse_new_fav_item extends LinearLayout implements ilib3c_ui_browse_icon, View.OnClickListener {
    protected AppCompatImageView mIcon;
    private final lib3c_button mNew;
    private final lib3c_button mNewContent;

    /**
     * A new_icon of 0 puts no drawable on the new button.
     */
    public lib3c_browse_new_fav_item(Context context) {
        this(context, 0);
    }

    public lib3c_browse_new_fav_item(Context context, int new_icon) {
        super(context);

        // get density to convert dp to pixels
        float density = getResources().getDisplayMetrics().density;

        // set our layout and params
        this.setOrientation(HORIZONTAL);
        this.setPadding((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));

        // icon, sized by the image set with setIcon
        mIcon = new AppCompatImageView(context);
        // Wrap-content sizing lets the image set through setIcon decide the icon's size.
        this.addView(mIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // add new button
        mNew = new lib3c_button(context);
        mNew.setText(R.string.text_new);
        mNew.setCompoundDrawablesWithIntrinsicBounds(new_icon, 0, 0, 0);
        this.addView(mNew, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams)(mNew.getLayoutParams())).setMargins((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
        ((LinearLayout.LayoutParams)(mNew.getLayoutParams())).gravity = Gravity.CENTER_VERTICAL;
        mNew.setOnClickListener(this);

        // make it smaller
        Drawable[] drawables = mNew.getCompoundDrawables();
        // Index 0 holds the left drawable set by the call above.
        Drawable one = drawables[0];
        // This drawable is null when new_icon is 0, and then no resizing takes place.
        if (one != null) {
            Rect bounds = one.getBounds();
            Log.d("3c.ui.browse", "Actual bounds: " + bounds + " size: " + (int) (18 * density));
            // Shrinks the bounds evenly toward an 18dp square centred in the original. With a
            // width of 48px at density 2 the target is 36px, diff is 6, and left and right each
            // move in by 6. The compound assignments truncate the float to int.
            float diff = (bounds.width() - 18 * density) / 2;
            bounds.right -= diff;
            bounds.left += diff;
            diff = (bounds.height() - 18 * density) / 2;
            bounds.bottom -= diff;
            bounds.top += diff;
            Log.d("3c.ui.browse", "New bounds: " + bounds);
            one.setBounds(bounds);
            // Puts the resized drawable back at the start position with no drawables on the other
            // sides.
            mNew.setCompoundDrawablesRelative(one, null, null, null);
        }

        // add new content button
        mNewContent = new lib3c_button(context);
        mNewContent.setText(R.string.from_provider);
        // Weight 1 makes this button take whatever width the icon and the new button leave.
        this.addView(mNewContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        ((LinearLayout.LayoutParams)(mNewContent.getLayoutParams())).setMargins((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
        ((LinearLayout.LayoutParams)(mNewContent.getLayoutParams())).gravity = Gravity.CENTER_VERTICAL;
        mNewContent.setOnClickListener(this);
    }

    private OnNewListener newListener = null;

    public interface OnNewListener {
        void OnNewClickListener(View v);

        void OnNewContentClickListener(View v);
    }

    public void setOnNewListener(OnNewListener newListener) {
        this.newListener = newListener;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until a listener is set. The two buttons are matched by identity.
        if (newListener == null) return;
        if (v == mNew) {
            newListener.OnNewClickListener(v);
        } else if (v == mNewContent) {
            newListener.OnNewContentClickListener(v);
        }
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
        // it is set directly.
        if (lib3c_settings.getIconColorTheme())
            lib3c_hue_drawables.setHueDrawable(context, mIcon, icon_res);
        else
            mIcon.setImageResource(icon_res);
    }

    public void setTextSize(float size) {
        mNew.setTextSize(size);
    }

    public void setTextColor(int color) {
        mNew.setTextColor(color);
    }
}
