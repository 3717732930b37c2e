/*
 * A thin view filled with a plain rectangle in the usage color at reduced alpha, sized to whatever
 * the parent offers.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import lib3c.settings.lib3c_settings;

public class lib3c_separator_view extends View {

	/**
	 * Constructor
	 *
	 * @param context App context
	 */
	public lib3c_separator_view(Context context) {
		this(context, null);
	}

	/**
	 * Constructor
	 *
	 * @param context App context
	 * @param attrs   XML attributes
	 */
	public lib3c_separator_view(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setColor(isInEditMode() ? 0x8033B5E5 : lib3c_settings.getUsageColor() & 0x80FFFFFF);
		setStateListAnimator(null);
	}

	/**
	 * Replaces the background with a new solid rectangle, so the view's size sets the separator's
	 * size.
	 */
	public void setColor(int color) {
		ShapeDrawable rect = new ShapeDrawable(new RectShape());
		rect.getPaint().setColor(color);
		setBackground(rect);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int parentWidth  = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Takes the parent's full size for both EXACTLY and AT_MOST, so wrap_content in a
		// 300px-wide parent measures 300px wide; only UNSPECIFIED falls back to the suggested
		// minimum.
		int w = MeasureSpec.getMode(widthMeasureSpec)  == MeasureSpec.UNSPECIFIED ? getSuggestedMinimumWidth()  : parentWidth;
		int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? getSuggestedMinimumHeight() : parentHeight;

		setMeasuredDimension(w, h);
	}
}
