/*
 * Text view that marks focus by painting a fixed background color while focused and setting color
 * 0 when focus leaves, logging each change.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

public class lib3c_focusable_text_view extends lib3c_text_view {
    public lib3c_focusable_text_view(Context context) {
        super(context);
    }

    public lib3c_focusable_text_view(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public lib3c_focusable_text_view(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override // android.widget.TextView
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        Log.v("3c.ui", "onFocusChanged on text view showing " + getText());
        // The superclass handles the focus change first, and only then is the background replaced.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            setBackgroundColor(538976288);
        } else {
            // Losing focus sets color 0 rather than restoring any earlier background.
            setBackgroundColor(0);
        }
    }
}
