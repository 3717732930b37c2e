/*
 * Provides a plain preference whose row enable state reaches nested child views, and whose title
 * and summary setters always refresh the row. It reads settings from lib3c_settings' shared store
 * when that exists.
 */
package lib3c.ui.settings.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import lib3c.settings.lib3c_settings;

public class lib3c_preference extends Preference {
    public lib3c_preference(Context context) {
        super(context);
    }

    public lib3c_preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Spreads the preference's enabled state from the row view downward.
        enableView(holder.itemView, isEnabled());
    }

    /**
     * Recurses into view groups, skipping children with the title or summary id so those are left
     * as the base binding set them.
     */
    protected void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                int id = vg.getChildAt(i).getId();
                if (id != android.R.id.title && id != android.R.id.summary) {
                    enableView(vg.getChildAt(i), enabled);
                }
            }
        }
    }

    // Clears the text before applying the new one
    @Override
    public void setSummary(CharSequence summary) {
        // The base setter compares text only, so passing through null first makes it see a change
        // even when the new summary has the same words with different spans, such as a new color.
        super.setSummary(null);
        super.setSummary(summary);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title uses the same null-first step, so an equal-text title still triggers a
        // refresh.
        super.setTitle(null);
        super.setTitle(title);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        // lib3c_settings' shared store is used whenever it exists; otherwise the framework's store
        // is used.
        if (lib3c_settings.getSharedPrefs() != null) {
            return lib3c_settings.getSharedPrefs();
        } else {
            return super.getSharedPreferences();
        }
    }
}
