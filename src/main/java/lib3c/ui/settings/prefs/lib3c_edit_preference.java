/*
 * Provides a text preference that opens a styled edit dialog and reads and writes its value
 * through lib3c_settings' shared preferences. The framework calls onClick(); the dialog's buttons
 * call back into onClick(dialog, which), which validates through the change listener and calls
 * setText. setText persists through the overridden persistString. The et field carries the text
 * field from the open dialog to that button callback.
 */
package lib3c.ui.settings.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_alert_builder;
import lib3c.ui.lib3c_ui;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_edit_preference extends EditTextPreference implements DialogInterface.OnClickListener {
    /**
     * Set on every successful styled open and read when the OK button is pressed.
     */
    private EditText et;

    public lib3c_edit_preference(Context context) {
        super(context);
    }

    public lib3c_edit_preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Mirrors the enabled state onto the row and its child views.
        enableView(holder.itemView, isEnabled());
    }

    /**
     * Recurses through the view tree, but children with the title or summary id are left
     * untouched, along with their subtrees.
     */
    protected void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                int id = vg.getChildAt(i).getId();
                if (id != android.R.id.title && id != android.R.id.summary)
                    enableView(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Shows a styled edit dialog, falling back to the default one on failure
     */
    @Override
    protected void onClick() {
        try {
            lib3c_alert_builder builder = lib3c_ui.createStyledDialogBuilder(getContext())
                    .setTitle(getTitle())
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, this);
            LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.lib3c_edit_text, null, false);
            et = layout.findViewById(R.id.et_text);
            // The field is given android.R.id.edit so the lookup on the shown dialog below can
            // find it.
            et.setId(android.R.id.edit);
            et.setText(getText());
            builder.setView(layout);

            View view = builder.show(true).findViewById(android.R.id.edit);
            if (view instanceof EditText) {
                // Focuses the field and raises the keyboard, and gives it an accessibility label.
                lib3c_ui_utils.selectAndShowKeyboard(getContext(), (EditText) view);
                view.setContentDescription(getContext().getString(R.string.menu_edit));
            }
        } catch (Exception e) {
            Log.w("3c.ui", "Failed opening dialog for key " + getKey(), e);
            super.onClick();
        }
    }

    /**
     * Saves the updated text into shared preferences
     */
    @Override
    protected boolean persistString(String value) {
        // Writing is skipped when the text equals the stored string, and success is still
        // reported.
        if (value.equals(getPersistedString(null))) {
            Log.w("3c.ui", "No need to persist same value " + getKey() + " string: " + value);
            return true;
        }
        // The value is written to lib3c_settings' store with apply(), which does not wait for the
        // write to finish.
        final SharedPreferences.Editor editor = lib3c_settings.getSharedPrefsEditor();
        if (editor != null) {
            editor.putString(getKey(), value);
            editor.apply();
            return true;
        }
        Log.e("3c.ui", "No need to persist same value " + getKey() + " string: " + value);
        // Without a shared editor, the base class persists to its own store instead.
        return super.persistString(value);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Reads from the same store that persistString writes to, so the dialog is seeded with
        // what was saved.
        return lib3c_settings.getSharedPrefs().getString(getKey(), defaultReturnValue);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        // lib3c_settings' shared store is preferred whenever it exists.
        if (lib3c_settings.getSharedPrefs() != null) {
            return lib3c_settings.getSharedPrefs();
        } else return super.getSharedPreferences();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("3c.ui", "onClick(" + dialog + ", " + which + ")");
        // Only OK saves; Cancel does nothing. Even on OK, a change listener returning false blocks
        // setText.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String value = et.getText().toString();
            if (callChangeListener(value)) {
                setText(value);
            }
        }
    }
}
