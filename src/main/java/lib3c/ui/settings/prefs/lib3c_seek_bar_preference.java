/*
 * Extends the androidx seek bar preference so it stores its value in the shared preferences from
 * lib3c_settings, using the inherited storage when those are null, and so a second listener can
 * observe the slider. On each bind it walks the row to find the SeekBar, reads through reflection
 * the listener the parent class installed, and puts itself in that listener's place. It then
 * forwards progress, start and stop events to both the saved listener and the one given to
 * setOnSeekBarChangeListener. The title view kept from the last bind lets setInternalTitle relabel
 * the row.
 */
package lib3c.ui.settings.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

import java.lang.reflect.Field;

import lib3c.settings.lib3c_settings;

public class lib3c_seek_bar_preference extends SeekBarPreference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Null until the first bind, so setInternalTitle does nothing before then.
     */
    private TextView titleView;
    private SeekBar.OnSeekBarChangeListener listener;
    /**
     * The parent's own listener, captured at bind time; it stays null if reflection failed.
     */
    private SeekBar.OnSeekBarChangeListener oldListener;

    public lib3c_seek_bar_preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public lib3c_seek_bar_preference(Context context) {
        super(context);
    }

    /**
     * The listener is only stored here; it receives events once a bind has installed this class on
     * the seek bar.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        Log.d("3c.ui", "Seekbar preference set new listener " + listener);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        titleView = holder.itemView.findViewById(android.R.id.title);

        // The row is not searched by id; findSeekBar walks the view tree for the first SeekBar.
        SeekBar seekBar = findSeekBar(holder.itemView);
        if (seekBar != null) {
            // Replacing the listener outright would drop the parent's own handling of drags, so
            // its private field is read and kept for forwarding first; if this fails, the seek bar
            // keeps the parent's listener and the extra listener never fires.
            try {
                // Save old listener
                Field field = SeekBarPreference.class.getDeclaredField("mSeekBarChangeListener");
                field.setAccessible(true);
                oldListener = (SeekBar.OnSeekBarChangeListener) field.get(this);
                Log.d("3c.ui", "Seekbar preference get old listener " + oldListener);
                // Set this class as new listener
                seekBar.setOnSeekBarChangeListener(this);
            } catch (Exception e) {
                Log.e("3c.ui", "Failed to get old seek bar listener", e);
            }
        }
    }

    @Override
    protected boolean persistInt(int value) {
        // An unchanged value is reported as stored without writing. The comparison reads with a
        // default that differs from the value, so a value for an absent key is always written.
        if (value == getPersistedInt(~value))
            return true;

        // Writes go to the lib3c_settings editor under this preference's key, applied
        // asynchronously; the inherited storage is used only when no editor is available.
        SharedPreferences.Editor sp = lib3c_settings.getSharedPrefsEditor();
        if (sp != null) {
            sp.putInt(getKey(), value);
            sp.apply();
            return true;
        }
        return super.persistInt(value);
    }

    @Override
    protected int getPersistedInt(int defaultReturnValue) {
        // A missing key yields the caller's default, which is what lets the check in persistInt
        // detect absence.
        if (lib3c_settings.getSharedPrefs() != null) {
            int value = lib3c_settings.getSharedPrefs().getInt(getKey(), defaultReturnValue);
            Log.d("3c.ui", "getPersistedInt(" + getKey() + ") = " + value);
            return value;
        }
        Log.w("3c.ui", "getPersistedInt(" + getKey() + ") - fallback");
        return super.getPersistedInt(defaultReturnValue);
    }

    @Override
    protected boolean persistString(String value) {
        if (value == getPersistedString(null))
            return true;

        SharedPreferences.Editor sp = lib3c_settings.getSharedPrefsEditor();
        if (sp != null) {
            sp.putString(getKey(), value);
            sp.apply();
            return true;
        }
        return super.persistString(value);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (lib3c_settings.getSharedPrefs() != null) {
            String value = lib3c_settings.getSharedPrefs().getString(getKey(), defaultReturnValue);
            Log.d("3c.ui", "getPersistedString(" + getKey() + ") = " + value);
            return value;
        }
        Log.w("3c.ui", "getPersistedString(" + getKey() + ") - fallback");
        return super.getPersistedString(defaultReturnValue);
    }

    /**
     * Returning the lib3c_settings store here means code asking this preference for its store sees
     * the same one the persist and read overrides use.
     */
    @Override
    public SharedPreferences getSharedPreferences() {
        if (lib3c_settings.getSharedPrefs() != null) {
            return lib3c_settings.getSharedPrefs();
        }
        return super.getSharedPreferences();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        Log.d("3c.ui", "Seekbar preference onProgressChanged " + i + " / " + b + " / " + listener + " vs " + oldListener);
        // Progress changes reach the parent's listener before the caller's; the start and stop
        // handlers below use the opposite order.
        if (oldListener != null) {
            oldListener.onProgressChanged(seekBar, i, b);
        }
        if (listener != null) {
            listener.onProgressChanged(seekBar, i, b);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStartTrackingTouch(seekBar);
        }
        if (oldListener != null) {
            oldListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStopTrackingTouch(seekBar);
        }
        if (oldListener != null) {
            oldListener.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * The text is set on the bound view only and is not kept by the preference, so it lasts only
     * as long as that view.
     */
    public void setInternalTitle(CharSequence charSequence) {
        if (titleView != null)
            titleView.setText(charSequence);
    }

    /**
     * Depth-first search in child order, returning the first match; a view that is not a
     * ViewGroup, or a tree without a SeekBar, gives null.
     */
    private SeekBar findSeekBar(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                if (child instanceof SeekBar)
                    return (AppCompatSeekBar) child;
                if (child instanceof ViewGroup) {
                    View childChild = findSeekBar(child);
                    if (childChild != null)
                        return (AppCompatSeekBar) childChild;
                }
            }
        }
        return null;
    }
}
