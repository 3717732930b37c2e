/*
 * Draws a hue ring around a filled disc and turns touches into color callbacks. onSizeChanged
 * derives the radius and stroke widths that both onDraw and onTouchEvent rely on. Dragging on the
 * ring sets current_color to a fully saturated hue, redraws, and reports each change to the change
 * listener. A press that starts and ends inside the disc reports current_color to the selection
 * listener. tracking_center, set on ACTION_DOWN, holds a gesture to one of these two modes.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import lib3c.ui.dialogs.lib3c_dialog_color;

/**
 * Color wheel: a ring of hues around a disc showing the current color. Touching the ring picks its
 * fully saturated hue, keeping the alpha; a tap on the disc selects the current color.
 */
public class lib3c_color_view extends View {
    private static final int DEFAULT_SIZE = 160;

    private int current_color = 0xff000000;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Preferred edge length in pixels, 160 dp scaled by density, for example 320 pixels at density
     * 2.
     */
    private final int SIZE;
    private float radius;
    private float ring_width;
    /**
     * True while a gesture that began on the disc is in progress; ring moves are then ignored.
     */
    private boolean tracking_center;

    private lib3c_dialog_color.OnColorSelectedListener mSelected;
    private lib3c_dialog_color.OnColorChangedListener mUpdated;

    public lib3c_color_view(Context context) {
        this(context, null);
    }

    public lib3c_color_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        SIZE = (int) (DEFAULT_SIZE * context.getResources().getDisplayMetrics().density);
        // Hues go clockwise from red at 3 o'clock: red, magenta, blue, cyan, green, yellow, red.
        int[] hues = new int[7];
        // Both i = 0 and i = 6 give hue 0, so the sweep starts and ends on red without a seam.
        for (int i = 0; i < 7; i++)
            hues[i] = Color.HSVToColor(new float[] { (360 - i * 60) % 360, 1, 1 });
        // The sweep is centred at the origin because onDraw translates the canvas to the view
        // centre before drawing.
        mRingPaint.setShader(new SweepGradient(0, 0, hues, null));
        mRingPaint.setStyle(Paint.Style.STROKE);
        mCenterPaint.setStyle(Paint.Style.FILL);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setColor(0xffffffff);
        if (isInEditMode())
            current_color = 0xff0000ff;
    }

    public void setOnColorSelectedListener(lib3c_dialog_color.OnColorSelectedListener listener) {
        mSelected = listener;
    }

    public void setOnColorChangeUpdater(lib3c_dialog_color.OnColorChangedListener updater) {
        mUpdated = updater;
    }

    public void setInitialColor(int color) {
        if (current_color != color) {
            current_color = color;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(SIZE, widthMeasureSpec);
        int height = resolveSize(SIZE, heightMeasureSpec);
        // Taking the smaller side keeps the view square so the ring stays circular; for example
        // 320 by 200 measures to 200 by 200.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        radius = Math.min(w, h) / 2f;
        // With radius 100 the ring is 30 wide. onDraw centres the stroke at 85, so it spans 70 to
        // 100 and its outer edge meets the view bounds.
        ring_width = radius * 0.3f;
        mRingPaint.setStrokeWidth(ring_width);
        mMarkerPaint.setStrokeWidth(ring_width / 8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float ring = radius - ring_width / 2;
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        mRect.set(-ring, -ring, ring, ring);
        canvas.drawOval(mRect, mRingPaint);

        mCenterPaint.setColor(current_color);
        // The disc radius of 0.45 times radius is the same threshold onTouchEvent uses for
        // in_center; with radius 100 it ends at 45, inside the ring's inner edge at 70.
        canvas.drawCircle(0, 0, radius * 0.45f, mCenterPaint);

        // Marks the current hue on the ring, unless the color is a grey.
        float[] hsv = new float[3];
        Color.colorToHSV(current_color, hsv);
        if (hsv[1] > 0) {
            // Negating the hue gives the clockwise screen angle of the sweep; for example hue 90
            // maps to 270 degrees, which is straight up.
            double angle = Math.toRadians(360 - hsv[0]);
            canvas.drawCircle((float) (ring * Math.cos(angle)), (float) (ring * Math.sin(angle)), ring_width / 3, mMarkerPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - getWidth() / 2f;
        float y = event.getY() - getHeight() / 2f;
        boolean in_center = Math.sqrt(x * x + y * y) <= radius * 0.45f;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            tracking_center = in_center;
            if (tracking_center)
                return true;
            // fall through to pick the touched hue
        case MotionEvent.ACTION_MOVE:
            if (!tracking_center) {
                // Screen angles grow clockwise, hues counter-clockwise: 90 degrees below the
                // centre is hue 270.
                float angle = (float) Math.toDegrees(Math.atan2(y, x));
                // atan2 returns -180 to 180, so a touch straight up gives angle -90 and hue (360 +
                // 90) % 360 = 90, matching the marker.
                float hue = (360 - angle) % 360;
                int color = Color.HSVToColor(Color.alpha(current_color), new float[] { hue, 1, 1 });
                // Moves that stay on the same color neither redraw nor notify.
                if (color != current_color) {
                    current_color = color;
                    invalidate();
                    if (mUpdated != null)
                        mUpdated.colorChanged(color);
                }
            }
            return true;
        case MotionEvent.ACTION_UP:
            // Selection needs the finger lifted still inside the disc; lifting elsewhere selects
            // nothing.
            if (tracking_center && in_center && mSelected != null)
                mSelected.colorChanged(current_color);
            tracking_center = false;
            return true;
        // Any other action, such as a cancel, ends disc tracking.
        default:
            tracking_center = false;
            return true;
        }
    }
}
