/*
 * Draws a bar chart of summed time values, with one bar per distinct key. Bars are colored from a
 * fixed palette or from a key-to-color map the caller supplies. setSingleTimes and setGPUTimes
 * both delegate to setTimes. setTimes merges lists of {key, time} pairs into mCpuTimes and
 * mCpuTimesColors in ascending key order, then invalidates the view. onDraw reads only those two
 * arrays and scales each bar against the largest value.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import lib3c.settings.lib3c_settings;

public class lib3c_histogram_view extends View 
{
	private static final int histogram_colors[] = new int[] 
	{
	    0xffff8080,
	    0xff80ff80,
	    0xff8080ff,
	    0xffff80ff,
	    0xffffff80,
	    0xff80ffff,
	    0xff8f0000,
	    0xff008f00,
	    0xff00008f, 
	    0xff8f008f,
	    0xff8f8f00,
	    0xff008f8f,
	    0xffff008f,
	    0xff8f00ff,
	    0xffff8f00,
	    0xff8fff00,
	    0xff00ff8f,
	    0xff008fff,
	    Color.RED,
	    Color.GREEN,
	    Color.BLUE,
	    Color.MAGENTA,
	    Color.YELLOW,
	    Color.CYAN,
	};

	private static final int histogram_light_colors[] = new int[] 
	{
	    0xffcc8080,
	    0xff80cc80,
	    0xff8080cc,
	    0xffcc80cc,
	    0xffcccc80,
	    0xff80cccc,
	    0xff8f0000,
	    0xff008f00,
	    0xff00008f, 
	    0xff8f008f,
	    0xff8f8f00,
	    0xff008f8f,
	    0xffcc008f,
	    0xff8f00cc,
	    0xffcc8f00,
	    0xff8ccf00,
	    0xff00cc8f,
	    0xff008ccf,
	    0xffcc0000,
	    0xff00cc00,
	    0xff0000cc,
	    0xffcc00cc,
	    0xffcccc00,
	    0xff00cccc,
	};

	/**
	 * Negative indexes are folded to their absolute value and wrapped modulo 24, so index 26 gives
	 * entry 2. Both palettes hold 24 entries, so an index wrapped against one is valid for the
	 * other.
	 */
	public static int getColor(int index, boolean light)
	{
		int _index = index;
		if (_index < 0) _index = -_index;
		
		_index %= histogram_colors.length;
		
		if (light)
			return histogram_light_colors[_index];
		else
			return histogram_colors[_index];
	}
	
	private final Paint mBgPaints = new Paint();
	private final Paint mLinePaints = new Paint();
	private long[] mCpuTimes = null;
	private int[] mCpuTimesColors = null;
	private boolean light;
	
	public lib3c_histogram_view(Context context) 
	{
		super(context);
	}
	
	public lib3c_histogram_view(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		if (!isInEditMode())
		{
			// Selects the palette used by getColor. The one-argument constructor leaves it false.
			light = lib3c_settings.getLightTheme();
		}
	}

	/**
	 * Reports the spec size in all three modes. Under UNSPECIFIED the view takes whatever size
	 * number the parent passes.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

	    int width;
	    int height;

	    //Measure Width
	    if (widthMode == MeasureSpec.EXACTLY) {
	        //Must be this size
	        width = widthSize;
	    } else if (widthMode == MeasureSpec.AT_MOST) {
	        //Can't be bigger than...
	        width = MeasureSpec.getSize(widthMeasureSpec);
	    } else {
	        //Be whatever you want
	        width = MeasureSpec.getSize(widthMeasureSpec);
	    }

	    //Measure Height
	    if (heightMode == MeasureSpec.EXACTLY) {
	        //Must be this size
	        height = heightSize;
	    } else if (heightMode == MeasureSpec.AT_MOST) {
	        //Can't be bigger than...
	        height = MeasureSpec.getSize(heightMeasureSpec);
	    } else {
	        //Be whatever you want
	        height = MeasureSpec.getSize(heightMeasureSpec);
	    }

	    //MUST CALL THIS
	    setMeasuredDimension(width, height);

	}
	
	private final RectF histogramRectF = new RectF();
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (mCpuTimes == null)
			return; 

		final float w = getWidth();
        final float h = getHeight();
		
        int bg = getDrawingCacheBackgroundColor();
        if (bg != 0) {
            canvas.drawColor(bg);
        }
        mBgPaints.setAntiAlias(true);
        mBgPaints.setStyle(Paint.Style.FILL);
        mBgPaints.setColor(0x88ffffff);
        mBgPaints.setStrokeWidth(0.5f);

        mLinePaints.setAntiAlias(true);
        mLinePaints.setStyle(Paint.Style.STROKE);
        mLinePaints.setColor(Color.BLACK);
        mLinePaints.setStrokeWidth(0.5f);

        // Finds the largest value. If every value is zero or less, max stays 0 and nothing beyond
        // the background is drawn.
        long max = 0;
        int num = mCpuTimes.length;
        
        for (long n : mCpuTimes) 
        	if (n > max)
        		max = n;
				
		if (max == 0 || num == 0)
			return;
		
		// Each bar gets an equal share of the width, e.g. 300 px and 4 values give 75 px bars. A
		// gray line is drawn along the top edge before the bars.
		float width = w / num;
		mBgPaints.setColor(0x80808080);
		float xe = width * num;
		canvas.drawLine(0, 0, xe, 0, mBgPaints);
		
		for (int i1 = 0; i1 < num; i1++) 
		{
			final long value = mCpuTimes[i1];
			
			histogramRectF.left = i1 * width;
			// Bar height is proportional to value/max, e.g. value 50 with max 200 on a 100 px view
			// puts the top at 75.
			histogramRectF.top = h - value * h / max;
			histogramRectF.right = (i1+1) * width;
			histogramRectF.bottom = h;
			
			// setTimes sizes both arrays together, so a supplied color array has one entry per
			// bar.
			mBgPaints.setColor(mCpuTimesColors != null ? mCpuTimesColors[i1] : getColor(i1, light));
			canvas.drawRect(histogramRectF, mBgPaints);
		}
	}
	
	/**
	 * Wraps one series and its optional subtraction series as single-element lists for setTimes.
	 */
	public void setSingleTimes(ArrayList<long[]> data, ArrayList<long[]> sub, HashMap<Long, Integer> colors)
	{
		ArrayList<ArrayList<long[]>> dataRaw = new ArrayList<ArrayList<long[]>>();
		ArrayList<ArrayList<long[]>> subRaw = new ArrayList<ArrayList<long[]>>();
		dataRaw.add(data);
		if (sub != null)
			subRaw.add(sub);
		setTimes(dataRaw, subRaw, colors);
	}
	
	/**
	 * Turns a plain array into {key, time} pairs keyed 1024, 2048, and so on by position, so entry
	 * i becomes bar i. No color map is passed, so bars use the palette.
	 */
	public void setGPUTimes(long[] data, ArrayList<long[]> sub)
	{
		ArrayList<ArrayList<long[]>> dataRaw = new ArrayList<ArrayList<long[]>>();
		ArrayList<ArrayList<long[]>> subRaw = new ArrayList<ArrayList<long[]>>();
		ArrayList<long[]> samsungRaw = new ArrayList<long[]>();
		
		int i = 0;
		for (long time : data) {
			samsungRaw.add(new long[]{(i+1) * 1024, time});
			i++;
		}
		dataRaw.add(samsungRaw);
		if (sub != null)
			subRaw.add(sub);
		setTimes(dataRaw, subRaw, null);
	}
	
	public void setTimes(ArrayList<ArrayList<long[]>> data, ArrayList<ArrayList<long[]>> sub, HashMap<Long, Integer> colors)
	{
		// The outer lists are copied shallowly. The inner series lists and their arrays are still
		// the caller's.
		ArrayList<ArrayList<long[]>> _data = new ArrayList<ArrayList<long[]>>(data);
		ArrayList<ArrayList<long[]>> _sub = sub == null ? null : new ArrayList<ArrayList<long[]>>(sub);

		int n = _data.size();
		if (n == 0)
			return;
		
		// get total
		int m = _data.get(0).size();
		// Sums time per key across all series. The outer loop runs only to the length of the first
		// series, so positions past that in longer series are not read.
		HashMap<Long, Long> dataRaw = new HashMap<Long, Long>();
		for (int j = 0; j < m; j++)
		{
			for (int i = 0; i < n; i++)
			{
				ArrayList<long[]> times = _data.get(i);
				if (times.size() <= j)
					continue;
				
				long key = times.get(j)[0];
				Long value = dataRaw.get(key);
				if (value == null)
					value = 0L;
				long time = times.get(j)[1];
				
				// A matching subtraction series lowers the time at the same position, e.g. 500
				// minus 120 adds 380 to that key. Matching is by index, not by key.
				if (_sub != null && _sub.size() > i)
				{
					ArrayList<long[]> sub0i = _sub.get(i);
					if (sub0i.size() > j)
					{
						time -= sub0i.get(j)[1];
					}
				}
						
				dataRaw.put(key, value + time);
			}
		}
		
		// sort by key
		SortedSet<Long> times = new TreeSet<Long>(dataRaw.keySet());
		// TreeSet orders keys ascending, so bars run left to right by key.
		int size = times.size();
		mCpuTimesColors = new int[size];
		mCpuTimes = new long[size];
		int k = 0;
		for (Long time : times)
		{
			Long sum = dataRaw.get(time);
			if (sum == null)
				continue;
			mCpuTimes[k] = sum;
			// A color from the map is used when present. Otherwise the bar's position picks a
			// palette entry.
			Integer color = colors == null ? null : colors.get(time);
			if (colors != null && color != null)
				mCpuTimesColors[k] = color;
			else
				mCpuTimesColors[k] = getColor(k, light);
			k++;
		}
		
		// trigger redraw
		invalidate();
	}
}
