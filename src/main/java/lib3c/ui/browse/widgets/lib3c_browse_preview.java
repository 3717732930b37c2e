/*
 * Exposes the base browse entry's constructors unchanged, including the one taking base, where any
 * non-zero value lays the icon above the name.
 */
package lib3c.ui.browse.widgets;

import android.content.Context;
import android.util.AttributeSet;

@SuppressWarnings({"unused", "WeakerAccess"})
public class lib3c_browse_preview extends lib3c_browse_item {
    public lib3c_browse_preview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public lib3c_browse_preview(Context context) {
        super(context);
    }

    public lib3c_browse_preview(Context context, int icon, String name, int base) {
        super(context, icon, name, base);
    }
}
