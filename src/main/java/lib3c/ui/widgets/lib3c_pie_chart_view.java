/*
 * Draws a ring-shaped pie chart from a list of chart items and writes the largest item's label and
 * share in its centre. setData sums the item counts into mMaxCount, can recolour the items, and
 * requests a redraw. initData runs from the attribute constructor and on every size change, and
 * turns the current size and padding into a stroke width and an arc rectangle. onDraw then lays
 * the arcs end to end, clockwise from the top, each one sized by its share of the total. The view
 * always measures itself as a square.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import lib3c.lib3c_strings;
import lib3c.settings.lib3c_settings;
import lib3c.ui.widgets.data.lib3c_chart_item;

/**
 * View that draws a pie chart.
 */
public class lib3c_pie_chart_view extends View {
    private final Paint     mBgPaints = new Paint();
    private final Paint     mLinePaints = new Paint();
    private final Paint     mTextPaints = new Paint();
    private final Rect      mBounds = new Rect();
    
    private ArrayList<lib3c_chart_item> mDataArray = null;
    
    /**
     * Bounds of the ring's arcs, inset by half the stroke width so the thick stroke stays inside
     * the padded square.
     */
    private RectF           mOvals;

    /**
     * Sum of all item counts, set by setData; it is the denominator for both the arc sweeps and
     * the centre percentage.
     */
    private long            mMaxCount;
    private float           mStrokeWidth;
    private float           mStrokeHalfWidth;

    /**
     * Canvas arc angles start at 3 o'clock and grow clockwise, so -90 degrees makes the first
     * slice begin at 12 o'clock.
     */
    private static final    float START_INC = -90;

    private int padding_left;
    private int canvas_width;
    private int padding_right;

    private int canvas_height;

    /**
     * Constructor
     *
     * @param context the context in which the view is created
     */
    public lib3c_pie_chart_view(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context the context in which the view is created
     * @param attrs   the attributes of the widget
     */
    public lib3c_pie_chart_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    /**
     * "Measure" the view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        if (modeWidth == MeasureSpec.AT_MOST || modeWidth == MeasureSpec.UNSPECIFIED)
            width = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        if (modeHeight == MeasureSpec.AT_MOST || modeHeight == MeasureSpec.UNSPECIFIED)
            height = MeasureSpec.getSize(heightMeasureSpec);
        // Both sides take the smaller of the two sizes, for example 400x300 becomes 300x300.
        if (width > height)
            width = height;
        else
            height = width;
        setMeasuredDimension(width, height);
    }

    /**
     * Called when the view size changes
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initData();
    }
    
    /**
     * Init the defaults
     */
    private void initData() {
        // line paints (actually not used)
        mLinePaints.setAntiAlias(true);
        mLinePaints.setStyle(Paint.Style.STROKE);
        mLinePaints.setColor(Color.BLACK);
        mLinePaints.setStrokeWidth(0.5f);

        // text paints
        mTextPaints.setAntiAlias(true);
        mTextPaints.setStyle(Paint.Style.FILL);

        // view sizes
        padding_left = getPaddingLeft();
        int padding_top = getPaddingTop();
        padding_right = getPaddingRight();
        int padding_bottom = getPaddingBottom();
        
        canvas_width = getWidth();
        canvas_height = getHeight();

        // The extra length on the longer side is split evenly into extra padding to centre the
        // square. For example, 400x300 with no padding adds 50 on each side and gives a stroke of
        // 30, so the oval runs from (65,15) to (335,285).
        if (canvas_width > canvas_height) {
            padding_left += (canvas_width - canvas_height) / 2;
            padding_right += (canvas_width - canvas_height) / 2;
            // The stroke is one tenth of the padded shorter side.
            mStrokeWidth = (canvas_height - padding_top - padding_bottom) / 10f;
        } else {
            padding_top += (canvas_height - canvas_width) / 2;
            padding_bottom += (canvas_height - canvas_width) / 2;
            mStrokeWidth = (canvas_width - padding_left - padding_right) / 10f;
        }
        mStrokeHalfWidth = mStrokeWidth / 2;

        mBgPaints.setAntiAlias(true);
        mBgPaints.setStyle(Paint.Style.STROKE);
        mBgPaints.setColor(0x88FF0000);
        mBgPaints.setStrokeWidth(mStrokeWidth);

        mOvals = new RectF( padding_left + mStrokeHalfWidth,
                            padding_top + mStrokeHalfWidth,
                            canvas_width - padding_right - mStrokeHalfWidth,
                            canvas_height - padding_bottom - mStrokeHalfWidth);
    }
    
    /**
     * Draw the chart
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (mDataArray == null)
            return;
        
        int size =  mDataArray.size();
        float startInc = START_INC;
        
        /* Draw each part of the chart */
        for (int i = 0; i < size; i++) {
            lib3c_chart_item data = mDataArray.get(i);
            
            mBgPaints.setColor(data.Color);

            // The sweep is proportional to the count, so 25 of a total of 100 gives 90 degrees.
            // startInc accumulates so that each arc begins where the previous one ended.
            float arc = (float) data.Count / mMaxCount * 360;
            
            canvas.drawArc(mOvals, startInc, arc, false, mBgPaints);
            
            startInc += arc;
        }
        
        // draw the most important inner text
        if (mDataArray.size() > 0) {
            // Finds the largest count. Only a strictly greater count replaces the current pick, so
            // ties keep the earliest item.
            lib3c_chart_item top = mDataArray.get(0);
            for (int i=1; i< size; i++) {
                lib3c_chart_item item = mDataArray.get(i);
                if (item.Count > top.Count)
                    top = item;
            }
            
            if (top.Label != null) {
                // draw inner text
                drawCentralItem(canvas, top);
            }
        }
    }

    /**
     * Draws the central label and content
     * @param canvas the view canvas
     * @param item the item with the central data
     */
    private void drawCentralItem(Canvas canvas, lib3c_chart_item item) {
        // The result is in hundredths of a percent: 25 of 100 gives 25 / 0.01 = 2500, which is
        // then handed to getPercentage100.
        int percentage = (int) (item.Count / (mMaxCount / 10000.0));
        
        String label = item.Label;
        String value = lib3c_strings.getPercentage100(percentage);
        
        // set size to fill the view
        mTextPaints.setColor(item.Color);
        // The text is scaled so that the wider of label and value spans the ring's inner width
        // minus four strokes. The factor is truncated to one decimal before it multiplies the
        // paint's current size. Measuring at that current size means every draw aims at about the
        // same final size.
        float new_size = Math.max(mTextPaints.measureText(label), mTextPaints.measureText(value));
        float factor = (canvas_width - padding_left - padding_right - 4 * mStrokeWidth) / new_size;

        if (factor != 0) {
            mTextPaints.setTextSize(mTextPaints.getTextSize() * (((int) (factor * 10)) / 10.0f));
        }
        
        // label
        mTextPaints.getTextBounds(label, 0, label.length(), mBounds);
        // The label sits half a stroke above the vertical centre. The value's baseline sits half a
        // stroke plus its own height below it. Both are centred horizontally by their measured
        // width.
        canvas.drawText(label, (canvas_width - mBounds.width()) / 2.0f, canvas_height / 2.0f - mStrokeHalfWidth, mTextPaints);
        
        // value
        mTextPaints.getTextBounds(value, 0, value.length(), mBounds);
        canvas.drawText(value, (canvas_width - mBounds.width()) / 2.0f, canvas_height / 2.0f + mStrokeHalfWidth + mBounds.height(), mTextPaints);
        
    }

    /**
     * Set the data of the chart
     *
     * @param dataArray the array of data
     * @param update_colors if true, colors will be changed according to the current theme
     */
    public void setData(ArrayList<lib3c_chart_item> dataArray, boolean update_colors) {
        // The list is kept by reference, so getData returns this same list. With update_colors
        // set, each item's colour is replaced according to its index and the current theme.
        boolean light = lib3c_settings.getLightTheme();
        this.mDataArray = dataArray;
        mMaxCount = 0;
        int size =  dataArray.size();
        
        for (int i = 0; i < size; i++) {
            lib3c_chart_item data = mDataArray.get(i);
            mMaxCount += data.Count;

            if (update_colors)
                data.Color = lib3c_histogram_view.getColor(i, light);
        }
        
        // Schedules onDraw so the new data is shown.
        invalidate();
    }

    /**
     * Get the data of the chart
     *
     * @return dataArray the array of data
     */
    public ArrayList<lib3c_chart_item> getData() {
        return mDataArray;
    }
}
