/*
 * A horizontal scroll view that releases gestures it cannot use so an enclosing view can handle
 * them, and reports scroll changes to an optional listener. onInterceptTouchEvent tracks finger
 * movement and sets no_scrolling when a mostly horizontal move cannot scroll further. onTouchEvent
 * then refuses non-down events while that flag is set. Each ACTION_DOWN clears the flag.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class lib3c_horizontal_scroll_view extends HorizontalScrollView 
{
    public lib3c_horizontal_scroll_view(Context context) 
    {
        this(context, null);
    }

    public lib3c_horizontal_scroll_view(Context context, AttributeSet attrs) 
    {
    	super(context, attrs);
    }

    private OnScrollViewListener mOnScrollViewListener;
    
    public void setOnScrollViewListener(OnScrollViewListener l) 
    {
        mOnScrollViewListener = l;
    }
       
    float old_x;
    float old_y;
    boolean no_scrolling = false;
    
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
    	int action = e.getAction() & MotionEvent.ACTION_MASK;
		if (action != MotionEvent.ACTION_DOWN)
        {
        	if (no_scrolling)
        	{
        		Log.i("3c.ui", "HSV no scrolling");
        		return false;
        	}
			// Also refuses events when the first child fits inside the view, leaving nothing to
			// scroll. This requires a first child to exist.
			if (getChildAt(0).getWidth() <= getWidth())
				return false;
        }
    	return super.onTouchEvent(e);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e)
    {
    	int action = e.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN)
        {
			old_x = e.getX();
			old_y = e.getY();
			no_scrolling = false;
        }
		else if (action == MotionEvent.ACTION_MOVE)
        {
			float new_x = e.getX() - old_x;
			float new_y = e.getY() - old_y;
			old_x = e.getX();
			old_y = e.getY();
			
			// Only moves more horizontal than vertical are examined. Other moves fall through to
			// the default interception.
			if (Math.abs(new_x) > Math.abs(new_y) && new_x != 0)
			{
				int child = getChildAt(0).getWidth();
				int me = getWidth();
				if (child <= me)
				{
					// we cannot scroll in that direction, let parent have the touch
					Log.d("3c.ui", "HSV cannot scroll in desired direction");
					no_scrolling = true;
					return false;
				}
				// can we scroll?
				int pos = getScrollX();
				// A leftward finger move (negative dx) needs room to the right, and a rightward
				// move needs a positive scroll offset. E.g. with child 800, view 400 and scrollX
				// 400, a leftward move is refused.
				if (new_x < 0 && pos + me < child
					||
					new_x > 0 && pos > 0)
				{
					// intercept events
					getParent().requestDisallowInterceptTouchEvent(true);
					no_scrolling = false;
				}
				else
				{
					// just handle on current event
					no_scrolling = true;
					return false;
				}
			}
        }
		return super.onInterceptTouchEvent(e);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) 
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollViewListener != null) 
        {
            mOnScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
    
    public interface OnScrollViewListener 
    {
        void onScrollChanged(lib3c_horizontal_scroll_view v, int l, int t, int oldl, int oldt);
    }
}
