/*
 * Provides a list preference that shows its entries as radio buttons in a styled dialog and stores
 * the chosen value through lib3c_settings. onClick() builds the dialog with an ItemAdapter and
 * keeps it in the dialog field. A radio button click calls onClick(dialog, which) with its
 * position. That maps the position to an entry value, offers it to the change listener and, if
 * accepted, calls setValue, which persists through persistString. The styled dialog falls back to
 * ListPreference's own when building it fails.
 */
package lib3c.ui.settings.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_alert_builder;
import lib3c.ui.lib3c_ui;
import lib3c.ui.widgets.lib3c_radio_button;

public class lib3c_list_preference extends ListPreference implements DialogInterface.OnClickListener {
    /**
     * Holds the open styled dialog so radio button clicks inside the adapter can pass it to
     * onClick for dismissal.
     */
    private Dialog dialog;

    public lib3c_list_preference(Context context) {
        super(context);
    }

    public lib3c_list_preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        enableView(holder.itemView, isEnabled());
    }

    /**
     * Mirrors the enabled state down the view tree, skipping the title and summary views and their
     * subtrees.
     */
    private void enableView(View view, boolean enabled) {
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
     * Shows a styled list dialog, falling back to the default one on failure
     */
    @Override
    protected void onClick() {
        try {
            lib3c_alert_builder builder = lib3c_ui.createStyledDialogBuilder(getContext())
                    .setTitle(getTitle())
                    .setNegativeButton(android.R.string.cancel, null);
            // getEntry() is the label of the current value, and the adapter uses it to decide
            // which radio button is checked.
            builder.setAdapter(new ItemAdapter(this, getEntries(), getEntry()), this);
            // The shown dialog is stored before any item can be clicked.
            dialog = builder.show(true);
        } catch (Exception e) {
            Log.w("3c.ui", "Failed opening dialog for key " + getKey(), e);
            // On any failure, ListPreference's own list dialog is used instead.
            super.onClick();
        }
    }

    /**
     * Saves the updated text into shared preferences
     */
    @Override
    protected boolean persistString(String value) {
        if (value == getPersistedString(null)) {
            return true;
        }
        // The new value goes to lib3c_settings' store with an asynchronous apply().
        final SharedPreferences.Editor editor = lib3c_settings.getSharedPrefsEditor();
        if (editor != null) {
            editor.putString(getKey(), value);
            editor.apply();
            return true;
        }
        // Without a shared editor, the base class persists the value.
        return super.persistString(value);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The value is read from the shared store when it exists; otherwise the base class reads
        // its own store.
        if (lib3c_settings.getSharedPrefs() != null) {
            String s = lib3c_settings.getSharedPrefs().getString(getKey(), defaultReturnValue);
            Log.d("3c.ui", "getPersistedString(" + getKey() + ") = " + s);
            return s;
        } else {
            Log.w("3c.ui", "getPersistedString(" + getKey() + ") - fallback");
            return super.getPersistedString(defaultReturnValue);
        }
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        if (lib3c_settings.getSharedPrefs() != null) {
            return lib3c_settings.getSharedPrefs();
        } else return super.getSharedPreferences();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("3c.ui", "onClick(" + dialog + ", " + which + ")");
        // which is a list position, mapped to the parallel entry values array. For example, which
        // = 2 yields the third entry value.
        String value = getEntryValues()[which].toString();
        if (callChangeListener(value)) {
            setValue(getEntryValues()[which].toString());
        }
        // The dialog closes even when the change listener rejects the value.
        dialog.dismiss();
    }

    /**
     * Backs the dialog list: one radio button per entry label, indexed by position.
     */
    private static class ItemAdapter extends BaseAdapter {
        lib3c_list_preference pref;
        CharSequence[]        entries;
        CharSequence          selected_value;

        public ItemAdapter(lib3c_list_preference pref, CharSequence[] entries, CharSequence value) {
            this.pref = pref;
            this.entries = entries;
            selected_value = value;
            Log.d("3c.ui", "ItemAdapter selected value " + selected_value);
        }

        @Override
        public int getCount() {
            return entries.length;
        }

        @Override
        public Object getItem(int position) {
            return entries[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lib3c_list_dialog_item, parent, false);

            lib3c_radio_button mrb = convertView.findViewById(R.id.rb_item);
            mrb.setText(entries[position]);
            // Labels are compared, not values. A null selected label checks no row, because
            // equals(null) is false.
            mrb.setChecked(entries[position].equals(selected_value));
            // The position is stored as a tag, and the listener is set again on every bind because
            // rows may be recycled views.
            mrb.setTag(position);
            // Clicks go straight to the preference's button handler, which saves the value and
            // dismisses the stored dialog.
            mrb.setOnClickListener(view -> pref.onClick(pref.dialog, (int) mrb.getTag()));
            return convertView;
        }
    }
}
