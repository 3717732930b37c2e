/*
 * Shows short or long messages, preferring a Toast from a Context and falling back to a Snackbar
 * on a view when no context exists. The View and Fragment overloads resolve a context first and
 * hand off to the Context overloads, which show the toast. The int Context overload ignores a null
 * context.
 */
package lib3c.ui;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

public class lib3c_ui_toasts {
    /**
     * A Snackbar is used only when the view has no context.
     */
    public static void showToast(View v, int stringId, boolean showLong) {
        Context c = v.getContext();
        if (c != null) {
            showToast(c, stringId, showLong);
        } else {
            Snackbar.make(v, stringId, showLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
        }
    }

    public static void showToast(View v, String message, boolean showLong) {
        Context c = v.getContext();
        if (c != null) {
            showToast(c, message, showLong);
        } else {
            Snackbar.make(v, message, showLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * A detached fragment has no context; its view is used if it still exists, and otherwise
     * nothing is shown.
     */
    public static void showToast(Fragment fragment, int stringId, boolean showLong) {
        Context c = fragment.getContext();
        if (c != null) {
            showToast(c, stringId, showLong);
        } else {
            // No context to resolve the string, fall back to the fragment view
            View v = fragment.getView();
            if (v != null) {
                Snackbar.make(v, stringId, showLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    public static void showToast(Fragment fragment, String message, boolean showLong) {
        Context c = fragment.getContext();
        if (c != null) {
            showToast(c, message, showLong);
        } else {
            View v = fragment.getView();
            if (v != null) {
                Snackbar.make(v, message, showLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    public static void showToast(Context c, int stringId, boolean showLong) {
        if (c != null) showToast(c, c.getString(stringId), showLong);
    }

    /**
     * Unlike the int overload, this one does not check for a null context.
     */
    public static void showToast(Context c, String message, boolean showLong) {
        Toast.makeText(c, message, showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
