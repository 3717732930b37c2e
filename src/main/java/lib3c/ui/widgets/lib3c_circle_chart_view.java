/*
 * Draws a list of chart items as concentric ring arcs, each ring set further in toward the center,
 * with every arc starting at the top and sweeping in proportion to the item's Count over the value
 * given to setMax. The first item's label and its percentage are written in the middle. onMeasure
 * forces a square. initData derives the paddings, stroke width and outer oval from the current
 * size and runs again on every size change. setData stores the list, can recolor its items and
 * requests a redraw, and nothing is drawn before it is called.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import lib3c.lib3c_strings;
import lib3c.settings.lib3c_settings;
import lib3c.ui.widgets.data.lib3c_chart_item;

public class lib3c_circle_chart_view extends View {
    private final Paint mBgPaints = new Paint();
    private final Paint mLinePaints = new Paint();
    private final Paint mTextPaints = new Paint();
    private final Rect mBounds = new Rect();

    private int canvas_width, canvas_height;
    private int padding_left, padding_right;
    private long mMaxCount;
    private float mStrokeWidth;
    private float mStrokeHalfWidth;
    private RectF mOvals;
    private List<lib3c_chart_item> mDataArray = null;

    private static final float START_INC = -90;

    /**
     * This constructor skips initData, so paints and geometry are set up only when onSizeChanged
     * runs.
     */
    public lib3c_circle_chart_view(Context context) {
        super(context);
    }

    public lib3c_circle_chart_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every mode keeps the spec's size; the smaller of width and height then becomes both
        // dimensions, so a 400 by 300 offer measures as 300 by 300.
        int mWidth = MeasureSpec.getSize(widthMeasureSpec);
        int mHeight = MeasureSpec.getSize(heightMeasureSpec);

        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        if (modeW == MeasureSpec.AT_MOST || modeW == MeasureSpec.UNSPECIFIED) {
            mWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        if (modeH == MeasureSpec.AT_MOST || modeH == MeasureSpec.UNSPECIFIED) {
            mHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        if (mWidth > mHeight)
            mWidth = mHeight;
        setMeasuredDimension(mWidth, mWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initData();
    }

    private void initData() {
        mLinePaints.setAntiAlias(true);
        mLinePaints.setStyle(Paint.Style.STROKE);
        mLinePaints.setColor(0xff000000);
        mLinePaints.setStrokeWidth(0.5f);

        mTextPaints.setAntiAlias(true);
        mTextPaints.setStyle(Paint.Style.FILL);

        // raw padding
        padding_left = this.getPaddingLeft();
        int padding_top = this.getPaddingTop();
        padding_right = this.getPaddingRight();
        int padding_bottom = this.getPaddingBottom();

        canvas_width = this.getWidth();
        canvas_height = this.getHeight();

        // setup padding and stroke based on minimum dim
        if (canvas_width > canvas_height)
        {
            // Half the excess of the longer side goes to each padding on that side, centering a
            // square; for 400 by 300 with no padding, left and right padding become 50 and the
            // stroke width 300 / 20 = 15.
            padding_left += (canvas_width - canvas_height) / 2;
            padding_right += (canvas_width - canvas_height) / 2;
            mStrokeWidth = (canvas_height - padding_top - padding_bottom) / 20.0f;
        }
        else
        {
            padding_top += (canvas_height - canvas_width) / 2;
            padding_bottom += (canvas_height - canvas_width) / 2;
            mStrokeWidth = (canvas_width - padding_left - padding_right) / 20.0f;
        }
        mStrokeHalfWidth = mStrokeWidth / 2.0f;

        mBgPaints.setAntiAlias(true);
        mBgPaints.setStyle(Paint.Style.STROKE);
        mBgPaints.setColor(0x88ff0000);
        mBgPaints.setStrokeWidth(mStrokeWidth);

        // The outer oval is pulled in by half a stroke so the stroke's outer edge stays inside the
        // padded square; in the example above it spans 57.5 to 342.5 across and 7.5 to 292.5 down.
        mOvals = new RectF(
            padding_left + mStrokeHalfWidth,
            padding_top + mStrokeHalfWidth,
            canvas_width - padding_right - mStrokeHalfWidth,
            canvas_height - padding_bottom - mStrokeHalfWidth);
    }

    public void setMax(long count) {
        mMaxCount = count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDataArray == null)
            return;

        float start = START_INC;
        RectF arc = new RectF(mOvals);
        int count = mDataArray.size();
        for (int i=0; i<count; i++) {
            lib3c_chart_item data = mDataArray.get(i);
            mBgPaints.setColor(data.Color);
            // A zero maximum draws a full ring; otherwise an item with Count 25 against a maximum
            // of 100 sweeps 90 degrees from the top.
            float sweep = mMaxCount != 0 ? ((float)data.Count / (float)mMaxCount * 360.0f) : 360.0f;
            // The inset comes before drawing, so even the first ring sits 1.5 strokes inside the
            // outer oval, and neighbouring rings are separated by half a stroke of gap.
            arc.inset(mStrokeWidth + mStrokeHalfWidth, mStrokeWidth + mStrokeHalfWidth);
            canvas.drawArc(arc, start, sweep, false, mBgPaints);
        }

        // Draw the middle
        if (mDataArray.size() > 0) {
            // The center text uses the first item, and the width the rings take, (count + 1) times
            // 1.5 strokes, is passed so the text avoids them.
            lib3c_chart_item data = mDataArray.get(0);
            if (data.Label != null)
                drawCentralItem(canvas, (count + 1) * (mStrokeWidth + mStrokeHalfWidth), data);
        }
    }

    private void drawCentralItem(Canvas canvas, float mid_width, lib3c_chart_item data) {
        // Precomputed stuff
        int percentage;
        if( mMaxCount != 0) {
            // Percentage in hundredths of a percent, capped at 10000: Count 25 of 100 gives 2500;
            // the long literal makes the multiply use long arithmetic.
            percentage = (int)((data.Count * 10000l) / mMaxCount);
        } else
            percentage = 0;
        if (percentage > 10000)
            percentage = 10000;
        String top_text = data.Label;
        String bot_text = lib3c_strings.getPercentage100(percentage);

        mTextPaints.setColor(data.Color);

        // Measure top/bot, use this to compute aspect ratio to correct font size
        float text_width = Math.max(mTextPaints.measureText(top_text), mTextPaints.measureText(bot_text));
        float free_width = canvas_width - padding_left - padding_right - 6 * mStrokeWidth - mid_width;
        float asp_ratio = text_width / free_width;
        // The size is multiplied by free width over the wider string's width measured at the
        // current size, so that string comes out about free_width wide, and repeated draws keep
        // that result.
        mTextPaints.setTextSize(mTextPaints.getTextSize() / asp_ratio);

        mTextPaints.getTextBounds(top_text, 0, top_text.length(), mBounds);
        float px = (canvas_width - mBounds.width()) / 2.0f;
        float py = canvas_height / 2.0f;
        // The label's baseline sits half a stroke above the center and the percentage's baseline
        // one text height plus half a stroke below it, both centered on the full canvas width.
        canvas.drawText(top_text, px, py - mStrokeHalfWidth, mTextPaints);

        mTextPaints.getTextBounds(bot_text, 0, bot_text.length(), mBounds);
        px = (canvas_width - mBounds.width()) / 2.0f;
        canvas.drawText(bot_text, px, py + mStrokeHalfWidth + mBounds.height(), mTextPaints);
    }

    public void setData(List<lib3c_chart_item> dataArray, boolean auto_color) {
        boolean light = lib3c_settings.getLightTheme();
        mDataArray = dataArray;

        int count = mDataArray.size();
        for (int i = 0; i < count; i++) {
            lib3c_chart_item data = mDataArray.get(i);
            if (auto_color) {
                // Colors come from the histogram palette by list position and are written into the
                // caller's own items, because the list is kept by reference.
                data.Color = lib3c_histogram_view.getColor(i, light);
            }
        }

        invalidate();
    }
}
