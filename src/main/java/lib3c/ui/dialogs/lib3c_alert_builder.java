package lib3c.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.utils.lib3c_drawables;
import lib3c.ui.utils.lib3c_hue_drawables;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * A helper class to build an alert dialog
 */
public class lib3c_alert_builder extends AlertDialog.Builder
{
    /**
     * The context to reuse
     */
    private final Context ctx;

    /**
     * Default constuctor
     * 
     * @param ctx       parent context
     * @param dstyle    dialog style to use
     */
    public lib3c_alert_builder(Context ctx, int dstyle)
    {
        // Passing 0 as dstyle selects the app-wide dialog style.
        super(ctx, dstyle == 0 ? lib3c_ui_utils.getDialogStyle() : dstyle);

        // Use the application context
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * Set the icon
     * 
     * @param icon the icon resource ID
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setIcon(int icon)
    {
        // When icon coloring is enabled, the Material theme tints the icon and other themes
        // hue-shift it; otherwise the plain resource is used.
        if (lib3c_settings.getIconColorTheme())
        {
            if (lib3c_settings.getMaterialTheme())
            {
                // Material theme, tint it
                super.setIcon(lib3c_drawables.getTintDrawable(ctx, icon));
            }
            else
            {
                // Otherwise, hue it
                Log.v("3c.ui", "Setting hue icon on alert dialog " + icon + " using color " + String.format("%08x", lib3c_settings.getUsageColor()));
                super.setIcon(lib3c_hue_drawables.getHueDrawable(ctx, icon));
            }
        }
        else
        {
            super.setIcon(icon);
        }

        return this;
    }

    /**
     * Set the icon
     * 
     * @param icon the icon drawable
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setIcon(Drawable icon)
    {
        // Drawables passed in directly are used as given, with no tint or hue applied.
        super.setIcon(icon);

        return this;
    }

    /**
     * Set the view
     * 
     * @param layoutResId The resource ID of the layout to inflate and set as the content view
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setView(int layoutResId)
    {
        // Resource layouts are routed through setViewCompat so they are inflated here and never
        // handed to the platform's own resource-based setView.
        return setViewCompat(layoutResId);
    }

    /**
     * Set the view "compatible" way
     * 
     * @param layoutResId The resource ID of the layout to inflate and set as the content view
     * 
     * @return this.
     */
    public lib3c_alert_builder setViewCompat(int layoutResId)
    {
        // Inflate the view ourselves
        LayoutInflater l_Inflater = LayoutInflater.from(ctx);
        // There is no parent at inflation, so layout params in the root element are dropped.
        // Because super.setView is called rather than this class's setView, no screen-margin
        // padding is added.
        View view = l_Inflater.inflate(layoutResId, null, false);

        super.setView(view);

        return this;
    }

    /**
     * Set the view
     * 
     * @param view The view to use as the contents of the Dialog.
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setView(View view)
    {
        super.setView(view);

        // Views passed directly get screen_margin padding on all sides, replacing any padding they
        // already had.
        int margin = (int) view.getResources().getDimension(R.dimen.screen_margin);
        view.setPadding(margin, margin, margin, margin);

        return this;
    }

    /**
     * Set the positive button handler
     * 
     * @param textId The id of the button text
     * @param listener listener to use
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
    {
        super.setPositiveButton(textId, listener);

        return this;
    }

    /**
     * Set the adapter
     * 
     * @param adapter the adapter to use to display the items.
     * @param listener the listener to be called when an item is clicked.
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener)
    {
        super.setAdapter(adapter, listener);

        return this;
    }

    /**
     * Set the negative button handler
     * 
     * @param textId The id of the button text
     * @param listener listener to use
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
    {
        super.setNegativeButton(textId, listener);

        return this;
    }

    /**
     * Set the neutral button handler
     * 
     * @param textId The id of the button text
     * @param listener listener to use
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setNeutralButton(int textId, DialogInterface.OnClickListener listener)
    {
        super.setNeutralButton(textId, listener);

        return this;
    }

    /**
     * Set the title
     * 
     * @param titleId The id of the title text.
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setTitle(int titleId)
    {
         super.setTitle(titleId);

        return this;
    }

    /**
     * Set the title
     * 
     * @param title the title to use.
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setTitle(CharSequence title)
    {
        super.setTitle(title);

        return this;
    }

    /**
     * Set the message
     * 
     * @param messageId The id of the message text.
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setMessage(int messageId)
    {
        super.setMessage(messageId);

        return this;
    }

    /**
     * Set the message
     * 
     * @param message the message to use.
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setMessage(CharSequence message)
    {
        super.setMessage(message);

        return this;
    }

    /**
     * Set the cancelable status
     * 
     * @param cancelable whether the dialog can be canceled.
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setCancelable(boolean cancelable)
    {
        super.setCancelable(cancelable);

        return this;
    }

    /**
     * Set the cancellation listener
     * 
     * @param onCancelListener the listener.
     * 
     * @return this.
     */
    @Override
    public lib3c_alert_builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener)
    {
        super.setOnCancelListener(onCancelListener);

        return this;
    }

    /**
     * Shows the dialog right away.
     * @return the dialog.
     */
    @Override
    public AlertDialog show()
    {
        // By default the soft keyboard is not forced visible; adjust-pan is still applied.
        return show(false);
    }

    /**
     * Shows the dialog right away.
     * @param adjustPan is true to also keep the soft keyboard visible
     * @return the dialog.
     */
    public AlertDialog show(boolean adjustPan)
    {
        android.util.Log.d("3c.ui", "ccc71_alert_builder.show(" + adjustPan + ")");

        // get the dialog
        AlertDialog dialog = super.create();

        // Soft input mode is set before the dialog is shown so the window opens with it already in
        // effect.
        Window w = dialog.getWindow();
        if (w != null) {
            if (adjustPan) {
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            } else {
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }

        dialog.show();
        // Theming runs after show() because the decor view and the panel views only exist once the
        // dialog is shown.
        initDialog(dialog);

        // Request a layout once the dialog is shown
        Handler handler = new Handler();
        // The layout request is delayed 100 ms so it runs after the first layout of the themed
        // views.
        handler.postDelayed(() -> {
            ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();
            lib3c_ui_utils.requestLayout(root);
        }, 100);

        // Remove divider
        ListView listView = dialog.getListView();
        if (listView != null) {
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }

        // Themed buttons too
        ColorStateList csl;
        Log.d("3c.ui", "Setting button colors in alert dialog");
        // Button styles above 13 use the usage color, with its alpha masked to half for the
        // disabled state. The other styles use black or white by theme, with gray when disabled.
        if (lib3c_ui_utils.getButtonStyle(ctx) > 13)
        {
            // The enabled state comes first; the empty state set matches every state, so it acts
            // as the fallback and must stay last.
            csl = new ColorStateList(new int[][] { new int[] { android.R.attr.state_enabled }, new int[] { } }, new int[] { lib3c_settings.getUsageColor(), lib3c_settings.getUsageColor() & 0x80ffffff } );
        }
        else if (lib3c_settings.getLightTheme())
        {
            csl = new ColorStateList(new int[][] { new int[] { android.R.attr.state_enabled }, new int[] { } }, new int[] { android.graphics.Color.BLACK, android.graphics.Color.GRAY } );
        }
        else
        {
            csl = new ColorStateList(new int[][] { new int[] { android.R.attr.state_enabled }, new int[] { } }, new int[] { android.graphics.Color.WHITE, android.graphics.Color.GRAY } );
        }

        // Buttons that were never set return null and are only logged, so the dialog still shows
        // without them.
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negative != null)
            negative.setTextColor(csl);
        else
            Log.e("3c.ui", "No negative button");

        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null)
            positive.setTextColor(csl);
        else
            Log.e("3c.ui", "No positive button");

        Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutral != null)
            neutral.setTextColor(csl);
        else
            Log.e("3c.ui", "No neutral button");

        return dialog;
    }

    /**
     * The dialog background comes from the theme drawable; the platform parentPanel and its direct
     * children are made transparent so that drawable shows through.
     */
    private void initDialog(final AlertDialog dialog)
    {
        lib3c_ui_utils.initViews(ctx, dialog);
        // Set themed background and clear the panel backgrounds
        try {
            // getIdentifier returns 0 when the id doesn't exist, and findViewById then finds
            // nothing, which falls through to the warning below.
            int pid = ctx.getResources().getIdentifier("parentPanel", "id", "android");
            Log.d("3c.ui", "got parent panel id: " + pid);

            Window w = dialog.getWindow();
            if (w != null) {
                View v = w.getDecorView();
                if (v != null) {
                    v.setBackgroundResource(lib3c_settings.getLightTheme() ? R.drawable.at_dialog_background_light : R.drawable.at_dialog_background_dark);
                    v = v.findViewById(pid);
                    if (v != null) {
                        Log.d("3c.ui", "Setting theme background color on: " + pid);

                        v.setBackground(null);
                        v.setBackgroundColor(Color.TRANSPARENT);

                        if (v instanceof ViewGroup) {
                            ViewGroup vg = (ViewGroup) v;
                            int count = vg.getChildCount();
                            for (int i = 0; i < count; i++) {
                                v = vg.getChildAt(i);
                                v.setBackground(null);
                                v.setBackgroundColor(Color.TRANSPARENT);
                            }
                        }
                        // The early return skips the not-found warning that follows.
                        return;
                    }
                }
            }
            Log.w("3c.ui", "Cannot set background color - view not found!");
        } catch (Exception e) {
            Log.w("3c.ui", "Failed to set content panel background and margins", e);
        }
    }
}
