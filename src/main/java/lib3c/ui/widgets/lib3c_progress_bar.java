package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;

import lib3c.settings.lib3c_settings;
import lib3c.ui.utils.lib3c_drawables;

/**
 * A progress bar with:
 * - no indeterminate mode
 * - single color
 * - 6 dp thickness
 */
public class lib3c_progress_bar extends ProgressBar {
    private int usage_color = 0;
    private LayerDrawable ld = null;

    /**
     * Construct
     *
     * @param context the context in which the view is created
     */
    public lib3c_progress_bar(Context context) {
        this(context, null);
    }

    /**
     * Construct
     *
     * @param context  the context in which the view is created
     * @param attrs    the attributes of the widget
     */
    public lib3c_progress_bar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    /**
     * Set the progress bar drawable
     *
     * @param drawable the initial user set drawable - overriden here
     */
    @Override
    public void setProgressDrawable(Drawable drawable) {
        if (!isInEditMode()) {
            // A zero colour means none chosen yet, so the settings colour is used; a colour set to
            // 0 explicitly is also replaced by it.
            if (usage_color == 0) {
                usage_color = lib3c_settings.getUsageColor();
            }

            // The layer drawable is built once and reused; setColor clears it to force a rebuild
            // with the new colour.
            if (ld == null) {
                int height = (int) (1.0f * getContext().getResources().getDisplayMetrics().density);
                ClipDrawable progress = new ClipDrawable(
                        lib3c_drawables.getRectDrawable(usage_color, 255, height),
                        Gravity.START, ClipDrawable.HORIZONTAL);
                // The secondary layer uses the same colour at alpha 128, so it shows at half
                // opacity.
                ClipDrawable secondary = new ClipDrawable(
                        lib3c_drawables.getRectDrawable(usage_color, 128, height),
                        Gravity.START, ClipDrawable.HORIZONTAL);
                // The layer ids let ProgressBar find which layer clips with the primary and which
                // with the secondary progress.
                ld = new LayerDrawable(new Drawable[]{progress, secondary});
                ld.setId(0, android.R.id.progress);
                ld.setId(1, android.R.id.secondaryProgress);
            }
        }

        // In edit mode ld stays null, so the drawable passed in is used as given.
        super.setProgressDrawable(ld != null ? ld : drawable);
    }

    @Override
    public synchronized void setIndeterminate(boolean indeterminate) {
        // nothing to do here
    }

    public void setColor(int color) {
        if (usage_color != color) {
            Log.i("3c.ui", "Changing progress drawable from color " + String.format("%08x", usage_color) + " to " + String.format("%08x", color));
            usage_color = color;
            ld = null;
            // Passing the current drawable through reinstalls a layer drawable rebuilt with the
            // new colour.
            setProgressDrawable(getProgressDrawable());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The height is always 6 dp whatever the layout requests; the width comes from the normal
        // measurement.
        int height = (int) (6.0f * getContext().getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, height);
    }
}
