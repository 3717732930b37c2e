package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import lib3c.ui.dialogs.lib3c_dialog_color;

/**
 * Vertical brightness strip: white at the top, the current color in the middle and black at the
 * bottom. Touching it picks the color under the finger, keeping the alpha.
 */
public class lib3c_color_gradient extends View {
    private static final int DEFAULT_WIDTH = 48;
    private static final int DEFAULT_HEIGHT = 160;

    private int current_color = 0xff000000;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int WIDTH;
    private final int HEIGHT;
    private lib3c_dialog_color.OnColorChangedListener mUpdated;

    public lib3c_color_gradient(Context context) {
        this(context, null);
    }

    public lib3c_color_gradient(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are in dp and scaled to pixels. For example, density 2 gives a 96 by 320 pixel
        // strip.
        WIDTH = (int) (DEFAULT_WIDTH * context.getResources().getDisplayMetrics().density);
        HEIGHT = (int) (DEFAULT_HEIGHT * context.getResources().getDisplayMetrics().density);
        if (isInEditMode())
            current_color = 0xff0000ff;
    }

    public void setOnColorChangeUpdater(lib3c_dialog_color.OnColorChangedListener updater) {
        mUpdated = updater;
    }

    public void setInitialColor(int color) {
        if (current_color != color) {
            current_color = color;
            buildShader();
            invalidate();
        }
    }

    private void buildShader() {
        // The strip is drawn opaque so a translucent color does not show what lies behind it.
        // Alpha is only carried into the picked value.
        int opaque = current_color | 0xff000000;
        // The gradient spans the current height, so it must be rebuilt whenever the height
        // changes.
        mPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), new int[] { 0xffffffff, opaque, 0xff000000 }, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(WIDTH, widthMeasureSpec), resolveSize(HEIGHT, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    }

    /**
     * The color at a height: white to the color over the upper half, the color to black over the
     * lower half. For example the middle gives the color itself, a quarter down its mix with white.
     */
    private int getColorAt(float y) {
        int height = getHeight();
        // Clamped so a drag past either edge gives pure white or pure black. Before layout, with
        // zero height, the middle is used.
        float f = height > 0 ? Math.max(0, Math.min(1, y / height)) : 0.5f;
        int from = 0xffffffff, to = current_color;
        if (f > 0.5f) {
            from = current_color;
            to = 0xff000000;
            f -= 0.5f;
        }
        // Each half is stretched to 0..1. For example, y at 3/4 of the height gives 0.75, then
        // 0.25, then 0.5: halfway from the color to black.
        f *= 2;
        int r = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f);
        int g = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f);
        int b = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f);
        return Color.argb(Color.alpha(current_color), r, g, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The strip keeps its own color, so dragging on it stays on the same gradient.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            // Only the listener hears of the pick; current_color is left as it is.
            if (mUpdated != null)
                mUpdated.colorChanged(getColorAt(event.getY()));
            return true;
        // Other actions, such as cancel, are still consumed so the gesture stays with this view.
        default:
            return true;
        }
    }
}
