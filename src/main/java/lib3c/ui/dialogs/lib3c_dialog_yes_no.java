/*
 * Shows a yes/no or OK confirmation dialog that can remember the user's answer in shared
 * preferences and skip itself next time. The constructor does all the work. It refuses a second
 * dialog for an id already showing, and answers straight from settings when a choice was saved.
 * Otherwise it builds the dialog with an optional "do not ask again" checkbox and an optional
 * countdown on the positive button. Every dialog exit path (yes, no, dismiss, auto-yes) removes
 * the id from the shared active list and nulls the listener after use, so the listener hears at
 * most one answer. The setters and setDismissable act on the dialog after it is shown.
 */
package lib3c.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.lib3c_ui;
import lib3c.ui.lib3c_yes_no;
import lib3c.ui.widgets.lib3c_check_box;
import lib3c.ui.widgets.lib3c_text_view;

public class lib3c_dialog_yes_no {
    /**
     * Prefix of the settings key; the suffix is the id's ordinal, or -255 for ROOT_REQUEST. For
     * example, ordinal 3 gives "YesNo_Ask_3".
     */
    private static final String PREFSKEY_YESNO = "YesNo_Ask_";

    /**
     * Set to null after the first answer, so later dismiss events do not report a second result.
     */
    private       OnYesNoListener onYesNo;
    private       AlertDialog     alertDialog;
    /**
     * Caption of the positive button. The countdown appends " (n)" to it and restores it when time
     * runs out; setYes updates it so the countdown keeps a custom caption.
     */
    private       String          positive_string;
    /**
     * Ordinals of dialogs currently open, shared by all instances. PERMANENT ids are never added,
     * so those dialogs can stack.
     */
    private static final ArrayList<Integer> active_ids = new ArrayList<>();
    /**
     * Set by saveNo to keep the No button enabled while the checkbox is ticked.
     */
    private       boolean         save_no = false;

    public lib3c_dialog_yes_no(final Activity context, final lib3c_yes_no id, final String text, final OnYesNoListener listener, final boolean ask_again, final boolean delay) {
        this(context, id, text, listener, ask_again, delay, false);
    }

    public lib3c_dialog_yes_no(final Activity context, final lib3c_yes_no id, final String text, final OnYesNoListener listener, final boolean ask_again, final boolean delay, final boolean auto_yes) {
        // A second request for an id already open returns here, leaving alertDialog null and the
        // listener uncalled.
        if (id != lib3c_yes_no.PERMANENT) {
            Log.w("3c.ui", "Dialog " + id + " shown: " + active_ids.contains(id.ordinal()));
            if (active_ids.contains(id.ordinal()))
                return;
            else
                active_ids.add(id.ordinal());
        }
        // A plain delay and auto-yes share the same countdown; they differ only in what happens
        // when it ends.
        boolean wait4yes = delay | auto_yes;

        this.onYesNo = listener;
        // When a choice has been saved, the listener gets the stored answer and nothing is shown.
        if (doNotAskYesNo(id)) {
            Log.w("3c.ui", "Dialog " + id + " auto-dismissed");
            // Remove from active ID list
            active_ids.remove((Integer) id.ordinal());
            if (listener != null)
                listener.OnClicked(getAskYesNo(id));
            return;
        }

        final CheckBox box;
        // PERMANENT dialogs never get a checkbox, so their answer is never stored. The checkbox
        // reads "do not ask again" on yes/no dialogs and "do not say again" on single-button ones.
        if (id != lib3c_yes_no.PERMANENT) {
            box = new lib3c_check_box(context);
            if (ask_again)
                box.setText(R.string.text_yes_no_do_not_ask_again);
            else
                box.setText(R.string.text_yes_no_do_not_say_again);
        }
        else {
            box = null;
        }

        lib3c_alert_builder builder = lib3c_ui.createStyledDialogBuilder(context);
        // With a checkbox, the message goes in a custom scrollable layout so long text cannot push
        // the checkbox away; without one, the builder's own message area is used.
        if (box != null) {
            float dp = context.getResources().getDisplayMetrics().density;
            // Custom layout to get scrollable text view
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Example: at a density of 2.0 the outer padding is 24 px, and the message padding
            // below is 10 px.
            int padding = (int) (12 * dp);
            layout.setPadding(padding, padding, padding, padding);
            // scroll
            ScrollView scroll = new ScrollView(context);
            // Message
            final TextView message = new lib3c_text_view(context);
            // Finally set text
            if (text.contains("<") && text.contains(">"))
                message.setText(Html.fromHtml(text.replace("\n", "<p>")));
            else
                message.setText(text);
            // linkify urls
            message.setAutoLinkMask(Linkify.WEB_URLS);
            // Text containing both "<" and ">" is treated as HTML, and newlines become <p> because
            // HTML rendering ignores plain newlines. Links are added after the text is set, since
            // addLinks scans the current text.
            Linkify.addLinks(message, Linkify.WEB_URLS);
            message.setFocusable(true);
            message.setClickable(true);
            message.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            padding = (int) (5 * dp);
            message.setPadding(padding, padding, padding, padding);
            // add text to scroll
            scroll.addView(message);
            // add scroll to layout
            layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            // add checkbox to layout
            layout.addView(box);
            // final layout to build
            builder.setView(layout);
        }
        else {
            // Same HTML test as above, but newlines are not converted in this branch.
            if (text.contains("<") && text.contains(">"))
                builder.setMessage(Html.fromHtml(text));
            else 
                builder.setMessage(text);
        }
        // The positive button reads "Yes" on ask_again dialogs and "OK" otherwise. With the box
        // ticked, setAskYesNo(id, true) stores false, which getAskYesNo later reads back as true.
        // The listener is nulled so the dismiss that follows the click does not also report false.
        builder.setPositiveButton(ask_again ? android.R.string.yes : android.R.string.ok, (dialog, which) -> {
            if (id != lib3c_yes_no.PERMANENT)
                if ((box != null) && box.isChecked()) {
                    setAskYesNo(id, true);
                }
            Log.w("3c.ui", "Dialog " + id + " dismissed");
            // Remove from active ID list
            active_ids.remove((Integer) id.ordinal());
            if (onYesNo != null) {
                onYesNo.OnClicked(true);
                onYesNo = null;
            }
        });
        // Only ask_again dialogs get a No button. A ticked box stores true here, which getAskYesNo
        // reads back as false.
        if (ask_again)
            builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
                if (box != null)
                    if (box.isChecked())
                        setAskYesNo(id, false);
                Log.w("3c.ui", "Dialog " + id + " dismissed");
                // Remove from active ID list
                active_ids.remove((Integer) id.ordinal());
                if (onYesNo != null) {
                    onYesNo.OnClicked(false);
                    onYesNo = null;
                }
            });
        // A ROOT_REQUEST dialog cannot be cancelled with back or an outside touch.
        alertDialog = builder.setCancelable(id != lib3c_yes_no.ROOT_REQUEST).show();
        // Any dismissal that no button answered first, such as back or an outside touch, reports
        // false.
        alertDialog.setOnDismissListener(dialog -> {
            Log.w("3c.ui", "Dialog " + id + " dismissed");
            // Remove from active ID list
            active_ids.remove((Integer) id.ordinal());
            if (onYesNo != null) {
                onYesNo.OnClicked(false);
                onYesNo = null;
            }
        });

        if (ask_again) {
            if (box != null) {
                box.setOnCheckedChangeListener((buttonView, isChecked) -> alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!isChecked));
                // While the box is ticked the No button is disabled, so a remembered answer can
                // only be yes, unless saveNo has been called.
                box.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (!save_no)
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!isChecked);
                });
            }
        }

        if (box != null) {
            try {
                // Adjust message min size on dialog box
                View message_view = (View)box.getParent();
                if (message_view != null)
                    message_view = (View) message_view.getParent();
                if (message_view != null)
                    message_view = (View) message_view.getParent();
                if (message_view != null) {
                    ViewGroup.LayoutParams params = message_view.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = 0;
                    if (params instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) params).weight = 1.0f;
                        Log.d("3c.ui", "Setting weight on message view" + message_view);
                    }
                    else
                        Log.w("3c.ui", "Impossible to set weight on message view" + params);
                    message_view.requestLayout();
                }
                else
                    Log.w("3c.ui", "Impossible to set weight on message view - not found");
            }
            catch (Exception e) {
                Log.e("3c.ui", "Failed to adjust checkbox within dialog box, checkbox may disappear", e);
            }
        }

        if (wait4yes) {
            final Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The caption is saved here so the countdown can restore it when it ends.
            positive_string = context.getString(ask_again ? android.R.string.yes : android.R.string.ok);

            Log.d("3c.ui", "Delay YES with button " + positive);

            if (positive != null) {
                // The button stays disabled during the countdown. If the button is not found, no
                // countdown runs and auto-yes never fires.
                positive.setEnabled(false);

                final Handler handler = new Handler();
                // The first run comes after 50 ms, then one run every second. count is tested
                // before it is decremented, so the runs show "(3)", "(2)" and "(1)". The run that
                // sees 0 ends the countdown, about 3 seconds after the dialog appears.
                handler.postDelayed(new Runnable() {
                    int count = 3;

                    public void run() {
                        if (count-- == 0) {
                            // Auto-yes answers true and nulls the listener before dismissing, so
                            // the dismiss listener does not report false. If the listener was
                            // already used, nothing further happens.
                            if (auto_yes) {
                                Log.w("3c.ui", "Dialog " + id + " dismissed");
                                // Remove from active ID list
                                active_ids.remove((Integer) id.ordinal());
                                if (onYesNo != null) {
                                    onYesNo.OnClicked(true);
                                    onYesNo = null;
                                    alertDialog.dismiss();
                                }
                            }
                            else {
                                // Plain delay: the button is enabled again and its caption
                                // restored.
                                Log.d("3c.ui", "Enabling button " + positive);
                                positive.setEnabled(true);
                                positive.setText(positive_string);
                            }
                        } else {
                            positive.setText(positive_string + " (" + (count + 1) + ")");
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 50);
            }
        }
    }

    /**********************************************************************************************
     * Public API
     *********************************************************************************************/

    public interface OnYesNoListener {
        void OnClicked(boolean yes);
    }

    /**
     * Needs a dialog built by the constructor; after the early return for an id already open,
     * alertDialog is null. The new caption is also stored for the countdown.
     */
    public lib3c_dialog_yes_no setYes(int text) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(positive_string = alertDialog.getContext().getString(text));
        return this;
    }

    public lib3c_dialog_yes_no setNo(int text) {
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(text);
        return this;
    }

    /**
     * The flag is read inside the checkbox listener, so it must be set before the user ticks the
     * box.
     */
    public void saveNo() {
        save_no = true;
    }

    public lib3c_dialog_yes_no(Activity context, int text, OnYesNoListener listener) {
        this(context, lib3c_yes_no.PERMANENT, context.getString(text), listener, true, false);
    }

    public lib3c_dialog_yes_no(Activity context, lib3c_yes_no id, int text, OnYesNoListener listener) {
        this(context, id, context.getString(text), listener, true, false);
    }

    public lib3c_dialog_yes_no(Activity context, String text, OnYesNoListener listener) {
        this(context, lib3c_yes_no.PERMANENT, text, listener, true, false);
    }

    public lib3c_dialog_yes_no(Activity context, lib3c_yes_no id, String text, OnYesNoListener listener) {
        this(context, id, text, listener, true, false);
    }

    public lib3c_dialog_yes_no(Activity context, int text, OnYesNoListener listener, boolean ask_again) {
        this(context, lib3c_yes_no.PERMANENT, context.getString(text), listener, ask_again, false);
    }

    public lib3c_dialog_yes_no(Activity context, lib3c_yes_no id, int text, OnYesNoListener listener, boolean ask_again) {
        this(context, id, context.getString(text), listener, ask_again, false);
    }

    public lib3c_dialog_yes_no(Activity context, int text, OnYesNoListener listener, boolean ask_again, boolean delay) {
        this(context, lib3c_yes_no.PERMANENT, context.getString(text), listener, ask_again, delay);
    }

    public lib3c_dialog_yes_no(Activity context, lib3c_yes_no id, int text, OnYesNoListener listener, boolean ask_again, boolean delay) {
        this(context, id, context.getString(text), listener, ask_again, delay);
    }

    public lib3c_dialog_yes_no(Activity context, int text, OnYesNoListener listener, boolean ask_again, boolean delay, boolean auto_yes) {
        this(context, lib3c_yes_no.PERMANENT, context.getString(text), listener, ask_again, delay, auto_yes);
    }

    public lib3c_dialog_yes_no(Activity context, lib3c_yes_no id, int text, OnYesNoListener listener, boolean ask_again, boolean delay, boolean auto_yes) {
        this(context, id, context.getString(text), listener, ask_again, delay, auto_yes);
    }

    public lib3c_dialog_yes_no(Activity context, String text, OnYesNoListener listener, boolean ask_again, boolean delay) {
        this(context, lib3c_yes_no.PERMANENT, text, listener, ask_again, delay);
    }

    /**
     * Overrides the builder's cancelable flag, ROOT_REQUEST included, and applies the same value
     * to outside touches.
     */
    public void setDismissable(boolean cancelable) {
        alertDialog.setCancelable(cancelable);
        alertDialog.setCanceledOnTouchOutside(cancelable);
    }



    /**********************************************************************************************
     * Store choices in settings
     *********************************************************************************************/

    public static boolean doNotAskYesNo(lib3c_yes_no id) {
        // True once any answer has been saved for the id, whichever value it was.
        return lib3c_settings.getSharedPrefs().contains(PREFSKEY_YESNO + (id == lib3c_yes_no.ROOT_REQUEST ? -255 : id.ordinal()));
    }

    public static boolean getAskYesNo(lib3c_yes_no id) {
        // Stored values are inverted: the default true (nothing saved) gives false, and a stored
        // false gives true.
        return !lib3c_settings.getSharedPrefs().getBoolean(PREFSKEY_YESNO + (id == lib3c_yes_no.ROOT_REQUEST ? -255 : id.ordinal()), true);
    }

    /**
     * Stores !value, matching the inversion in getAskYesNo.
     */
    private static void setAskYesNo(lib3c_yes_no id, boolean value) {
        SharedPreferences.Editor prefs = lib3c_settings.getSharedPrefsEditor();
        prefs.putBoolean(PREFSKEY_YESNO + (id == lib3c_yes_no.ROOT_REQUEST ? -255 : id.ordinal()), !value);
        lib3c_settings.applySharedPrefs(prefs);
    }

    /**
     * Removing the key makes doNotAskYesNo false, so the dialog shows again next time.
     */
    public static void clearAskYesNo(lib3c_yes_no id) {
        SharedPreferences.Editor prefs = lib3c_settings.getSharedPrefsEditor();
        prefs.remove(PREFSKEY_YESNO + (id == lib3c_yes_no.ROOT_REQUEST ? -255 : id.ordinal()));
        lib3c_settings.applySharedPrefs(prefs);
    }
}
