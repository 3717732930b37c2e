package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

/**
 * GridView that evens out cell heights when it has more than one column. As rows scroll into view,
 * each child's minimum height is set to the tallest measured height in its row.
 */
public class lib3c_grid_view extends GridView
{
	private int previousFirstVisible;
	private int numColumns = 1;
    
    public lib3c_grid_view(Context context) 
    {
		super(context);
	}

    public lib3c_grid_view(Context context, AttributeSet attrs) 
    {
		super(context, attrs);
	}

    public lib3c_grid_view(Context context, AttributeSet attrs, int defStyle) 
    {
		super(context, attrs, defStyle);
	}

	@Override
	public void setNumColumns(int numColumns)
	{
		// column height honoring only matters when using more than 1 column
		this.numColumns = numColumns;
		// The column count is stored before the layout change so that later scroll callbacks step
		// through children with the new row width.
		super.setNumColumns(numColumns);
		
		if (numColumns > 1)
		{
			// restore the position to the last known first visible item
			setSelection(previousFirstVisible);
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		// column height honoring only matters when using more than 1 column
		if (numColumns > 1)
		{
			// restore the position to the last known first visible item
			setSelection(previousFirstVisible);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) 
	{
		super.onScrollChanged(l, t, oldl, oldt);

		// column height honoring only matters when using more than 1 column
		if (numColumns > 1)
		{
			// Calculate the maximum required height for each row with scrolling
			int curFirstVisible = getFirstVisiblePosition();
			if (previousFirstVisible != curFirstVisible)
			{
				setRowHeight(curFirstVisible);
				// Updated only after setRowHeight, because setRowHeight computes its diff from the
				// old value.
				previousFirstVisible = curFirstVisible;
			}
		}
	}
	
	private void setRowHeight(int curFirstVisible)
	{
		if (getAdapter() == null)
			return;
		
		int firstRowToProcess;
		int lastRowToProcess;
		
		// Negative diff means the grid scrolled toward the end. With previous 10, current 14 and
		// 12 children, diff is -4, so child indices 8 to 12 are processed. Indices count from the
		// first visible child, not adapter positions.
		int diff = previousFirstVisible - curFirstVisible;
		if (diff < 0) {
			// new items appeared at the end
			firstRowToProcess = (getChildCount() + diff) / numColumns * numColumns;
			lastRowToProcess = getChildCount();
		} else {
			// new items appeared at the start
			firstRowToProcess = 0;
			lastRowToProcess = diff;
		}
		Log.v("3c.ui", "Calculating heights for items " + firstRowToProcess + " to " + lastRowToProcess);

		for (int row = firstRowToProcess; row < lastRowToProcess; row += numColumns) 
		{
			int maxHeightOfRow = 0;

			// find the max height
			for (int col = row; col < row + numColumns; col++) 
			{
				View childView = getChildAt(col);
				// The last row may be short, so missing children are skipped.
				if (childView == null) 
					continue;

				// Clear any earlier equalized height first, or it would inflate the new
				// measurement.
				childView.setMinimumHeight(0);
				// Children are measured at exactly half the grid width with unconstrained height.
				int measuredWidth = View.MeasureSpec.makeMeasureSpec(getWidth() / 2, View.MeasureSpec.EXACTLY);
				int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				childView.measure(measuredWidth, measuredHeight);

				if (childView.getMeasuredHeight() > maxHeightOfRow) 
					maxHeightOfRow = childView.getMeasuredHeight();
			}

			// set the max height to all
			if (maxHeightOfRow > 0) 
			{
				for (int col = row; col < row + numColumns; col++) 
				{
					View childView = getChildAt(col);
					if (childView != null) 
						childView.setMinimumHeight(maxHeightOfRow);
				}
			}
		}
	}
}
