/*
 * Checkbox preference shown with a custom switch widget, storing its boolean in the lib3c_settings
 * shared preferences. Each bind finds the switch in the row and, in a runnable posted to it,
 * copies the checked state into it and registers this class as its listener; a tap on the row
 * instead goes through the inherited click handling. A switch toggle sets the checked state and
 * then asks the saved change listener, reverting when it refuses. Enabled state is pushed to the
 * row's child widgets, with title and summary handled separately by setEnabled.
 */
package lib3c.ui.settings.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.widgets.lib3c_switch;
import lib3c.ui.widgets.lib3c_switch_button;

public class lib3c_switch_preference extends CheckBoxPreference implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The last bound row; null before the first bind.
     */
    private View mView;
    /**
     * Null when the bound layout has no switch_pref view.
     */
    private lib3c_switch mSwitch;
    private OnPreferenceChangeListener preferenceChangeListener;

    public lib3c_switch_preference(Context context) {
        this(context, null);
    }

    /**
     * Setting the widget layout here covers the one-argument constructor too, since it delegates
     * to this one.
     */
    public lib3c_switch_preference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.simple_switch_prefs);
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        // The read uses the opposite of the value as default, so an absent key always gets
        // written, while an equal stored value returns true with no write; for example, true over
        // a stored true skips the write, but true over an absent key reads false and is written.
        if (value == getPersistedBoolean(!value))
            return true;

        SharedPreferences.Editor sp = lib3c_settings.getSharedPrefsEditor();
        if (sp != null) {
            sp.putBoolean(getKey(), value);
            sp.apply();
            return true;
        }
        return super.persistBoolean(value);
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        boolean value = lib3c_settings.getSharedPrefs().getBoolean(getKey(), defaultReturnValue);
        Log.d("3c.ui", "getPersistedBoolean(" + getKey() + ") = " + value);
        return value;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        if (lib3c_settings.getSharedPrefs() != null) {
            return lib3c_settings.getSharedPrefs();
        }
        return super.getSharedPreferences();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mView = holder.itemView;
        mSwitch = mView.findViewById(R.id.switch_pref);
        if (mSwitch != null) {
            // Posting runs the sync after the bind; because isChecked() already equals the value
            // set, onCheckedChanged would do nothing even if a listener from an earlier bind
            // fires.
            mSwitch.post(new Runnable() {
                @Override
                public void run() {
                    mSwitch.setChecked(isChecked());
                    mSwitch.setOnCheckedChangeListener(lib3c_switch_preference.this);
                }
            });
        }
        // A tap anywhere on the row calls the inherited onClick(), which toggles the preference
        // through the checkbox logic rather than through the switch listener.
        mView.setOnClickListener(this);
        // enable multi lines title and summary
        TextView title = mView.findViewById(android.R.id.title);
        if (title != null) {
            title.setMaxLines(2);
            title.setSingleLine(false);
        }
        TextView summary = mView.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setMaxLines(4);
        }
        // Apply the enabled state to the remaining child widgets
        enableView(mView, isEnabled());
    }

    /**
     * This can run before any bind; then mView is null and enableView ignores it, since null is
     * not a ViewGroup.
     */
    @Override
    public void setEnabled(boolean enabled) {
        Log.d("3c.ui", "switch.setEnabled(" + enabled + ")");
        super.setEnabled(enabled);
        if (mSwitch != null) {
            mSwitch.setEnabled(enabled);
        }
        if (mView != null) {
            mView.setEnabled(enabled);
            View view = mView.findViewById(android.R.id.summary);
            if (view != null)
                view.setEnabled(enabled);
            view = mView.findViewById(android.R.id.title);
            if (view != null)
                view.setEnabled(enabled);
        }
        // Apply the enabled state to the remaining child widgets
        enableView(mView, enabled);
    }

    private void enableView(View view, boolean enabled) {
        // Recursively enable or disable the child widgets of this view
        Log.d("3c.ui", "switch.enableView(" + enabled + ")");
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                int currentId = child.getId();
                // don't change title and summaries status
                if (currentId != android.R.id.title && currentId != android.R.id.summary) {
                    child.setEnabled(enabled);
                    // Do not disable child of full custom views
                    if (!(child instanceof lib3c_switch_button))
                        enableView(child, enabled);
                }
            }
        }
    }

    /**
     * Updating the switch fires onCheckedChanged, which finds isChecked() already equal and
     * returns without calling the listener.
     */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (mSwitch != null) {
            mSwitch.setChecked(checked);
        }
    }

    /**
     * A copy is kept because onCheckedChanged calls the listener directly.
     */
    @Override
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        super.setOnPreferenceChangeListener(listener);
        preferenceChangeListener = listener;
    }

    @Override
    public void onClick(View v) {
        Log.e("3c.ui", "Switch onClick received " + v);
        onClick();
    }

    /**
     * The new state is stored before the listener is asked; for example, stored false and the
     * switch flipped on sets true, and a refusing listener sets false again, which also flips the
     * switch back through setChecked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean oldChecked = isChecked();
        if (isChecked() != isChecked) {
            setChecked(isChecked);
            if (preferenceChangeListener != null) {
                if (!preferenceChangeListener.onPreferenceChange(this, isChecked)) {
                    setChecked(oldChecked);
                }
            }
        }
    }
}
