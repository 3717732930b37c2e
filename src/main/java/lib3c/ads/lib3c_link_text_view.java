/*
 * TextView whose links respond to taps by default.
 */
package lib3c.ads;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class lib3c_link_text_view extends TextView {

	public lib3c_link_text_view(Context context) {
		this(context, null);
	}

	public lib3c_link_text_view(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public lib3c_link_text_view(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected MovementMethod getDefaultMovementMethod() {
		// Returning LinkMovementMethod here means callers need not call setMovementMethod for
		// links to work.
		return LinkMovementMethod.getInstance();
	}
}
