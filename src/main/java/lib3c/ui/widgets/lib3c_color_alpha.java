/*
 * Draws a vertical strip of the current color that fades from opaque at the top to fully
 * transparent at the bottom. Touches on it become that color with an alpha picked by the vertical
 * position, and the result is reported to the listener. The size defaults to 48 by 160 dp;
 * onMeasure adopts the measured size into WIDTH and HEIGHT and rebuilds the gradient when the
 * height changes. setInitialColor builds the gradient, so the strip has no shader until it is
 * called with a new color.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import lib3c.ui.dialogs.lib3c_dialog_color;

public class lib3c_color_alpha extends View {
    private int current_color;

    private Shader background_gradient;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int WIDTH;
    private int HEIGHT;
    private static final int DEFAULT_WIDTH = 48;
    private static final int DEFAULT_HEIGHT = 160;
    private Rect mRect;
    private lib3c_dialog_color.OnColorChangedListener mUpdated;

    public lib3c_color_alpha(Context context) {
        super(context);
        WIDTH = (int) (DEFAULT_WIDTH*context.getResources().getDisplayMetrics().density);
        HEIGHT = (int) (DEFAULT_HEIGHT*context.getResources().getDisplayMetrics().density);
        mRect = new Rect(0, 0, WIDTH, HEIGHT);
        if (isInEditMode()) {
            current_color = 0xff0000ff;
            setInitialColor(0xff0000ff);
        }
    }

    public lib3c_color_alpha(Context context, AttributeSet attrs) {
        super(context, attrs);
        WIDTH = (int) (DEFAULT_WIDTH*context.getResources().getDisplayMetrics().density);
        HEIGHT = (int) (DEFAULT_HEIGHT*context.getResources().getDisplayMetrics().density);
        mRect = new Rect(0, 0, WIDTH, HEIGHT);
        if (isInEditMode()) {
            current_color = 0xff0000ff;
            setInitialColor(0xff0000ff);
        }
    }

    public void setOnColorChangeUpdater(lib3c_dialog_color.OnColorChangedListener updater) {
        mUpdated = updater;
    }

    /**
     * A color equal to the stored one is ignored, including 0 before any color is set, so no
     * gradient is built in that case.
     */
    public void setInitialColor(int color) {
        if (current_color != color) {
            current_color = color;
            background_gradient = createGradient();
            mRect = new Rect(0, 0, WIDTH, HEIGHT);
            invalidate();
        }
    }

    /**
     * A vertical fade from the current color at the top to transparent at HEIGHT.
     */
    private LinearGradient createGradient() {
        // Masking with 0xffffff clears the alpha byte, so the bottom color has the same RGB but is
        // fully transparent; CLAMP holds the end colors beyond the strip.
        return new LinearGradient(0, 0, 0, HEIGHT, new int[] { current_color, current_color & 0xffffff }, null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setShader(background_gradient);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(WIDTH);

        if (canvas != null) {
            canvas.drawRect(mRect, mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidth = MeasureSpec.getSize(widthMeasureSpec);
        int mHeight = MeasureSpec.getSize(heightMeasureSpec);

        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        if (modeW == MeasureSpec.AT_MOST) {
            if (mWidth >= WIDTH)
                mWidth = WIDTH;
        } else if (modeW == MeasureSpec.UNSPECIFIED) {
            mWidth = WIDTH;
        }

        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        if (modeH == MeasureSpec.AT_MOST) {
            if (mHeight >= HEIGHT)
                mHeight = HEIGHT;
        } else if (modeH == MeasureSpec.UNSPECIFIED) {
            mHeight = HEIGHT;
        }

        // WIDTH and HEIGHT are overwritten with the measured size, so later AT_MOST or UNSPECIFIED
        // passes cap at the last measured size rather than the density default.
        mRect.right = WIDTH = mWidth;
        boolean resized = HEIGHT != mHeight;
        mRect.bottom = HEIGHT = mHeight;
        if (resized && background_gradient != null) {
            background_gradient = createGradient();
        }

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float height = event.getY();
        if (height > HEIGHT) {
            height = HEIGHT;
        } else if (height < 0) {
            height = 0;
        }

        // Alpha grows linearly with distance from the bottom, using integer division: with HEIGHT
        // 160 and y 40, (120 * 255) / 160 = 191, while the top gives 255 and the bottom 0; the
        // alpha then goes into the top byte over the current RGB.
        float alphaVal = ((HEIGHT - height) * 255);
        int newColor = ((int)alphaVal / HEIGHT);
        newColor = (newColor << 24) | (current_color & 0xffffff);

        // Down, move and up all report the new color so the listener follows the finger, and every
        // event is consumed so the view keeps receiving the rest of the gesture.
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            if (mUpdated != null) {
                mUpdated.colorChanged(newColor);
            }
            return true;
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            if (mUpdated != null) {
                mUpdated.colorChanged(newColor);
            }
            return true;
        default:
            return true;
        }
    }
}
