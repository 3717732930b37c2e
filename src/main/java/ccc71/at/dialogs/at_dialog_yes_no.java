/*
 * Shows a confirmation or notice dialog and reports the choice to an OnYesNoListener, with an
 * optional "don't ask again" flag stored per id in the default shared preferences. If that flag is
 * already off, the constructor skips the dialog and reports yes at once. Otherwise it builds the
 * message view and adds Yes/No buttons or a single OK button, depending on first_yes. It then
 * shows the dialog and stretches the custom panel to the available height. When delayed is set, it
 * keeps the positive button disabled during a short countdown.
 */
package ccc71.at.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ccc71.at.icons.preferences;

import lib3c.icon_pack.R;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class at_dialog_yes_no {
    // Application context used by the positive-button handler to save the preference.
    Context ctx;
    private OnYesNoListener onYesNo;
    // A key is this prefix plus the dialog id, so id 5 gives "YesNo_Ask_5".
    private static final String PREFSKEY_YESNO = "YesNo_Ask_";

    @SuppressWarnings("unused")
    public at_dialog_yes_no(Activity ctx, final int id, int question, OnYesNoListener yesno) {
        this(ctx, id, ctx.getString(question), yesno);
    }

    public at_dialog_yes_no(Activity ctx, final int id, String question, OnYesNoListener yesno) {
        this(ctx, id, question, yesno, true, false);
    }

    @SuppressWarnings("unused")
    public at_dialog_yes_no(Activity ctx, final int id, int question, OnYesNoListener yesno, final boolean first_yes) {
        this(ctx, id, ctx.getString(question), yesno, first_yes, false);
    }

    @SuppressWarnings("unused")
    public at_dialog_yes_no(Activity ctx, final int id, int question, OnYesNoListener yesno, final boolean first_yes, boolean delayed) {
        this(ctx, id, ctx.getString(question), yesno, first_yes, delayed);
    }

    public at_dialog_yes_no(final Activity ctx, final int id, String question, OnYesNoListener yesno, final boolean first_yes, boolean delayed) {
        this.ctx = ctx.getApplicationContext();
        onYesNo = yesno;

        // If the flag is off, the listener gets yes synchronously, before the constructor returns,
        // and no dialog is shown.
        if (!getAskYesNo(ctx, id)) {
            if (onYesNo != null)
                onYesNo.OnClicked(this, true);
            return;
        }

        CheckBox cb = null;
        // An id of -1 gets no checkbox, so its flag is never stored; its key defaults to true, and
        // the dialog always appears.
        if (id != -1) {
            cb = new CheckBox(ctx);
            if (first_yes) {
                cb.setText(R.string.text_yes_no_do_not_ask_again);
            } else {
                cb.setText(R.string.text_yes_no_do_not_say_again);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (cb != null) {
            // Custom layout: scrollable message with the checkbox below it
            float dens = ctx.getResources().getDisplayMetrics().density;
            LinearLayout ll = new LinearLayout(ctx);
            ll.setOrientation(LinearLayout.VERTICAL);
            // Padding is given in dp and converted to pixels: 12 dp at density 2.0 gives 24 px.
            int pad = (int) (12 * dens);
            ll.setPadding(pad, pad, pad, pad);
            ScrollView scrollView = new ScrollView(ctx);
            TextView text = new TextView(ctx);
            // The text is parsed as HTML only when it contains both '<' and '>'; otherwise it is
            // shown as plain text.
            if (!question.contains("<") || !question.contains(">")) {
                text.setText(question);
            } else {
                text.setText(Html.fromHtml(question));
            }
            text.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
            pad = (int) (5 * dens);
            text.setPadding(pad, pad, pad, pad);
            scrollView.addView(text);
            // Weight 1 gives the scroll view the spare height of the layout, with the checkbox
            // placed after it.
            ll.addView(scrollView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ll.addView(cb);
            builder.setView(ll);
        } else {
            if (!question.contains("<") || !question.contains(">")) {
                builder.setMessage(question);
            } else {
                builder.setMessage(Html.fromHtml(question));
            }
        }

        final CheckBox boxRef = cb;
        builder.setPositiveButton(first_yes ? android.R.string.yes : android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button saves the choice; No or cancel leaves the flag on, so
                // the dialog asks again next time.
                if (id != -1 && boxRef != null) {
                    if (boxRef.isChecked()) {
                        at_dialog_yes_no.setAskYesNo(at_dialog_yes_no.this.ctx, id, false);
                    }
                }
                if (onYesNo != null) onYesNo.OnClicked(at_dialog_yes_no.this, true);
            }
        });
        // Without first_yes there is only an OK button. Cancelling has no listener, so OnClicked
        // is not called in that case.
        if (first_yes)
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (onYesNo != null) onYesNo.OnClicked(at_dialog_yes_no.this, false);
                }
            });
        final android.app.AlertDialog dialog = builder.setCancelable(true).show();

        try {
            //noinspection ConstantConditions
            if (cb != null) {
                // Walks three parents up from the checkbox to a container of the dialog above the
                // custom view; any cast or null failure is swallowed by the catch.
                View parent = (View) cb.getParent();
                if (parent != null)
                    parent = (View) parent.getParent();

                if (parent != null)
                    parent = (View) parent.getParent();

                // Let the dialog's custom panel fill the remaining height
                if (parent != null) {
                    ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                    parentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // Height 0 with weight 1 makes that container take the leftover height of its
                    // LinearLayout parent.
                    parentParams.height = 0;
                    if (parentParams instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) parentParams).weight = 1;
                    }
                    parent.requestLayout();
                }
            }
        } catch (Exception e) {
            // ignore
        }
        if (delayed) {
            // getButton can return the button only after show(), which is why the countdown is set
            // up here.
            final android.view.View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(false);
                final Context context = ctx;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    // The first run, at 50 ms, shows "(3)"; later runs a second apart show "(2)"
                    // and "(1)". The fourth run sees count 0, re-enables the button and restores
                    // its plain label.
                    int count = 3;

                    public void run() {
                        if (count-- == 0) {
                            button.setEnabled(true);
                            ((Button) button).setText(first_yes ? android.R.string.yes : android.R.string.ok);
                        } else {
                            ((Button) button).setText(context.getString(first_yes ? android.R.string.yes : android.R.string.ok) + " (" + (count + 1) + ")");
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 50);
            }
        }
    }

    public static boolean getAskYesNo(Context context, int id) {
        // Also assigns the shared preferences.sharedPrefs field, replacing whatever it held.
        preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys default to true, so each id asks until setAskYesNo stores false.
        return preferences.sharedPrefs.getBoolean(PREFSKEY_YESNO + id, true);
    }

    public static void setAskYesNo(Context context, int id, boolean answer) {
        preferences.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.sharedPrefs.edit();
        edit.putBoolean(PREFSKEY_YESNO + id, answer);
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following getAskYesNo already sees it.
        edit.apply();
    }

    // answer is true for the positive button or an automatic accept, and false only for No.
    public interface OnYesNoListener {
        void OnClicked(at_dialog_yes_no dlg, boolean answer);
    }
}
