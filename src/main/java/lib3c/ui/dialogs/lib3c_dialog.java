/*
 * Dialog base that applies the app's dialog style and theming whenever content is set. Every
 * setContentView path ends in the view-and-params version. That version remembers the view, pads
 * it, and, unless theming was switched off, runs the shared view and title styling, plus icon
 * swaps under the material theme. The remembered view is the one the delayed requestLayout later
 * lays out again.
 */
package lib3c.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

import lib3c.settings.lib3c_settings;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_dialog extends AppCompatDialog
{
    private boolean notheming;
    private View contentView;

    protected Activity activity;

    public lib3c_dialog(Activity activity)
    {
        // Uses the app dialog style, and notheming stays false, so content gets full theming.
        super(activity, lib3c_ui_utils.getDialogStyle());
        this.activity = activity;
    }

    public lib3c_dialog(lib3c_dialog dialog)
    {
        super(dialog.activity, lib3c_ui_utils.getDialogStyle());
        this.activity = dialog.activity;

        // Takes the activity from an existing dialog and also records it as the owner.
        setOwnerActivity(dialog.activity);
    }

    public lib3c_dialog(Activity activity, boolean noTheming)
    {
        // Only this constructor can switch theming off. It uses the default dialog theme instead
        // of the app dialog style.
        super(activity);
        this.activity = activity;
        // Theming is switched off when noTheming is true.
        this.notheming = noTheming;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false keeps any options menu from showing.
        return false;
    }

    @Override
    public void show()
    {
        super.show();
    }

    @Override
    public void setContentView(int layoutId)
    {
        // Apply the dialog style to the context
        Context ctx = getContext();
        ctx.setTheme(lib3c_ui_utils.getDialogStyle());

        LayoutInflater inflater = LayoutInflater.from(ctx);
        // The view is inflated without a parent, so layout params on the layout file's root are
        // not applied.
        View view = inflater.inflate(layoutId, null, false);

        setContentView(view, null);

        Window w = getWindow();
        if (w != null) {
            ViewGroup root = (ViewGroup) w.getDecorView();
            // Asks for a fresh layout pass over the whole window once the content is in place.
            lib3c_ui_utils.requestLayout(root);
        }
    }

    @Override
    public void setContentView(View view)
    {
        setContentView(view, null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        // Apply the dialog style to the context
        Context ctx = getContext();
        ctx.setTheme(lib3c_ui_utils.getDialogStyle());

        // Kept so requestLayout can reach the content later. It stays null until content is set,
        // and until then a delayed request only logs an error.
        contentView = view;

        if (params == null)
            super.setContentView(view);
        else
            super.setContentView(view, params);

        view.setPadding(4, 4, 4, 4);
        if (!notheming) {
            // Styling failures are only logged, so the content still shows, unstyled.
            try {
                if (view instanceof ViewGroup)
                    lib3c_ui_utils.initViews(activity, (ViewGroup) view);
                lib3c_ui_utils.setTitleBackground(activity, this);
            } catch (Exception e) {
                Log.d("3c.ui", "Failed to init views", e);
            }

            // getAndroidIcons returns null here; subclasses supply from/to drawable pairs to swap.
            if (lib3c_settings.getMaterialTheme())
                lib3c_ui_utils.setHoloIconFromIds(this, getAndroidIcons());
        }
    }

    /**
     * Return Android icons alternatives for holo theme
     * @return an array of pairs <from=to> of drawable ids
     */
    protected int[][] getAndroidIcons() {
        return null;
    }

    /**
     * Request layout for the current view after a short delay
     */
    public void requestLayout() {
        requestLayout(100);
    }

    /**
     * Request layout for the current view after a delay
     * @param millis to wait before requesting the layout
     */
    public void requestLayout(final int millis)
    {
        // The Handler binds to the calling thread's looper, so this must be called on a thread
        // that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (contentView != null) {
                    Log.d("3c.ui", "Requesting layout for dialog " + this);
                    contentView.requestApplyInsets();
                    contentView.requestLayout();
                }
                else {
                    Log.e("3c.ui", "Cannot request layout for dialog " + this);
                }
            }
        }, millis);
    }

    /**
     * Set the title
     * @param titleId id of title string
     */
    @Override
    public void setTitle(final int titleId)
    {
        String title = getContext().getString(titleId);
        super.setTitle(title);
    }
}
