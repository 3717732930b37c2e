package lib3c.ui.browse;

import android.graphics.Bitmap;

/**
 * A browse row whose icon an asynchronous loader can set once the bitmap is ready.
 */
public interface ilib3c_ui_browse_icon
{
    /**
     * Takes the loaded bitmap; a loader calls it when the bitmap is ready, which can be after the
     * row was bound.
     */
    void setIcon(Bitmap bitmap);
}
