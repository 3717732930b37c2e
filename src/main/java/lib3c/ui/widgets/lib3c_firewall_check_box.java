/*
 * Square image toggle that implements Checkable: a click calls toggle, and setChecked stores the
 * new state, notifies the listener and then redraws. setDrawable loads the two images into on and
 * off the first time it needs them, picking them by CheckType and the light-theme setting, and
 * reuses them until setType or setEnabled clears them to force a reload. Each redraw also rebuilds
 * the tint list from the usage color, or from the grey fallback when the grey theme is on.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.utils.lib3c_drawables;

public class lib3c_firewall_check_box extends AppCompatImageView implements Checkable, View.OnClickListener {
    /**
     * Receives each real state change; when null, nobody is notified.
     */
    private onCheckChangeListener checkChangeListener;
    private final boolean grey_theme;
    /**
     * Used as the tint instead of the usage color only when grey_theme is set and this value is
     * nonzero.
     */
    private int tick_color;
    /**
     * Starts null, which setDrawable treats like CROSS because only CHECK is tested explicitly.
     */
    private CheckType type;
    private boolean mChecked = false;
    /**
     * Cached images for the checked and unchecked states. The constructor's first setDrawable call
     * makes them non-null, and setType and setEnabled rely on that when they release them.
     */
    private Drawable on = null;
    private Drawable off = null;

    public enum CheckType {
        CHECK,
        CROSS
    }

    public interface onCheckChangeListener {
        void OnCheckChangeListener(lib3c_firewall_check_box checkBox, boolean checked);
    }

    public void setOnCheckChangeListener(onCheckChangeListener mListener) {
        this.checkChangeListener = mListener;
    }

    public lib3c_firewall_check_box(Context context, AttributeSet attrs) {
        super(context, attrs);
        float scale = context.getResources().getDisplayMetrics().density;
        // Loads the images before any state change; mChecked is still false here, so the off image
        // is shown.
        setDrawable(getContext(), isChecked());
        // The padding is 10dp converted to pixels, e.g. 20px at density 2.0.
        int paddingPixel = (int) (10.0f * scale);
        setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        setOnClickListener(this);
        this.grey_theme = lib3c_settings.getGreyColorTheme();
    }

    /**
     * Does nothing, so a background resource set through this method is dropped and the view keeps
     * its current background.
     */
    @Override // android.view.View
    public void setBackgroundResource(int resid) {
    }

    public lib3c_firewall_check_box(Context context) {
        this(context, null);
    }

    /**
     * Ignores the parent's measure specs and always reports a 42dp square, e.g. 84x84px at density
     * 2.0, so the 10dp padding leaves a 22dp image area.
     */
    @Override // android.widget.ImageView, android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        int size = (int) (42.0f * scale);
        setMeasuredDimension(size, size);
    }

    @Override // android.widget.Checkable
    public void setChecked(boolean checked) {
        // An unchanged state returns early, so the listener fires only on real transitions.
        if (this.mChecked != checked) {
            this.mChecked = checked;
            onCheckChangeListener changeListener = this.checkChangeListener;
            if (changeListener != null) {
                // The listener runs before the image is swapped, so during the callback isChecked
                // already reports the new state while the old image is still shown.
                changeListener.OnCheckChangeListener(this, checked);
            }
            setDrawable(getContext(), checked);
        }
    }

    @Override // android.widget.Checkable
    public boolean isChecked() {
        return this.mChecked;
    }

    @Override // android.widget.Checkable
    public void toggle() {
        setChecked(!this.mChecked);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        toggle();
    }

    public void setType(CheckType type) {
        if (this.type != type) {
            this.type = type;
            // Dropping the callbacks and references makes setDrawable load a fresh pair mapped for
            // the new type.
            this.on.setCallback(null);
            this.on = null;
            this.off.setCallback(null);
            this.off = null;
            setDrawable(getContext(), isChecked());
        }
    }

    @Override // android.view.View
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Clearing the cached pair forces setDrawable to reload the images and rebuild the tint
        // list for the new enabled state.
        this.on.setCallback(null);
        this.on = null;
        this.off.setCallback(null);
        this.off = null;
        setDrawable(getContext(), isChecked());
    }

    public void setGreyFallback(int fallback) {
        this.tick_color = fallback;
    }

    private void setDrawable(Context context, boolean checked) {
        // Edit mode skips the settings lookup and uses the dark-theme images.
        boolean light_theme = !isInEditMode() && lib3c_settings.getLightTheme();
        if (this.on == null) {
            // CHECK shows the accept icon when checked and the cancel icon when not; any other
            // type, including null, swaps them.
            if (this.type == CheckType.CHECK) {
                if (light_theme) {
                    this.on = lib3c_drawables.getDrawable(context, R.drawable.ic_action_accept_light);
                    this.off = lib3c_drawables.getDrawable(context, R.drawable.navigation_cancel_light);
                } else {
                    this.on = lib3c_drawables.getDrawable(context, R.drawable.ic_action_accept);
                    this.off = lib3c_drawables.getDrawable(context, R.drawable.navigation_cancel);
                }
            } else if (light_theme) {
                this.on = lib3c_drawables.getDrawable(context, R.drawable.navigation_cancel_light);
                this.off = lib3c_drawables.getDrawable(context, R.drawable.ic_action_accept_light);
            } else {
                this.on = lib3c_drawables.getDrawable(context, R.drawable.navigation_cancel);
                this.off = lib3c_drawables.getDrawable(context, R.drawable.ic_action_accept);
            }
        }
        // Uses the usage color unless the grey theme is on and a fallback has been set.
        int color = (!this.grey_theme || this.tick_color == 0) ? lib3c_settings.getUsageColor() : this.tick_color;
        // In the light theme SRC_ATOP paints the tint over the image's opaque pixels; in the dark
        // theme the image is multiplied by the tint.
        setImageTintMode(light_theme ? PorterDuff.Mode.SRC_ATOP : PorterDuff.Mode.MULTIPLY);
        // The first entry applies to enabled views and the empty state set catches everything
        // else. When checked, the disabled tint is the same color with alpha forced to 0x80, e.g.
        // 0xFF3366CC becomes 0x803366CC.
        setImageTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[0]}, new int[]{isChecked() ? color : light_theme ? 0 : -1, isChecked() ? 0x80ffffff & color : -2130706433}));
        // Picks the image from the passed flag, which every caller passes equal to mChecked.
        setImageDrawable(checked ? this.on : this.off);
    }
}
