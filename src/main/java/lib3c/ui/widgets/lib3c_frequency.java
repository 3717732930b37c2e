/*
 * Frequency picker built from a drop-down that shows the current value and a row holding a minus
 * button, a seek bar and a plus button. Seek progress is an offset from the first available
 * frequency. Drags, button clicks and drop-down picks all end in applyChanges, which either sets
 * the value directly or runs the background callback on a lib3c_task and then shows the frequency
 * that callback returns. While the thumb is held, prevent_frequency_updates makes setFrequency and
 * setFrequencies ignore outside updates until the change has been applied. The controls stay
 * disabled until a non-empty list arrives while root is available.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;

import lib3c.lib3c_2;
import lib3c.lib3c_strings;
import lib3c.os.lib3c_task;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;

public class lib3c_frequency extends LinearLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, lib3c_drop_down.OnItemSelectedListener {
    /**
     * Whether the drop-down has an extra first entry, which shifts its positions by one against
     * available_frequencies.
     */
    private boolean allowNA;
    /**
     * Steps in ascending order: the seek range and offsets use the first entry as the minimum and
     * the last as the maximum, and the plus and minus lookups assume the same order.
     */
    private int[] available_frequencies;
    private OnFrequencyChanged frequencyChanged;
    private OnFrequencyChangedBackground frequencyChangedBackground;
    private final lib3c_drop_down freq_text;
    private final AppCompatImageView freq_plus;
    private final AppCompatImageView freq_minus;
    private final SeekBar freq_seek;
    private final LinearLayout extended_layout;
    /**
     * The value last applied or shown; -1 until setFrequency first runs with a list present.
     */
    private int current_frequency = -1;
    /**
     * The snapped value shown during a drag and applied when the thumb is released.
     */
    private int last_frequency;
    /**
     * Set while the user drags the seek bar, and cleared only when applyChanges runs (on the
     * background path, in its post-execute step).
     */
    private boolean prevent_frequency_updates = false;

    /**
     * Called on the worker thread with the requested frequency; its return value is what the
     * widget shows afterwards.
     */
    public interface OnFrequencyChangedBackground {
        int onFrequencyChangedBackground(lib3c_frequency view, int frequency);
    }

    /**
     * Called at the end of applyChanges, after the new value is displayed.
     */
    public interface OnFrequencyChanged {
        void onFrequencyChanged(lib3c_frequency view);
    }

    public void setOnFrequencyChangedBackground(OnFrequencyChangedBackground frequencyChangedBackground) {
        this.frequencyChangedBackground = frequencyChangedBackground;
    }

    public void setOnFrequencyChanged(OnFrequencyChanged frequencyChanged) {
        this.frequencyChanged = frequencyChanged;
    }

    public lib3c_frequency(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean light_theme = !isInEditMode() && lib3c_settings.getLightTheme();
        boolean rtl = false;
        boolean reduced = false;
        // Only android:tag="reduced" and android:layoutDirection="rtl" are read from the XML
        // attributes, and both are compared as plain strings.
        if (attrs != null) {
            String tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
            if (tag != null && tag.equals("reduced")) {
                reduced = true;
            }
            String layoutDirection = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layoutDirection");
            if (layoutDirection != null && layoutDirection.equals("rtl")) {
                rtl = true;
            }
        }
        this.freq_text = new lib3c_drop_down(context);
        this.freq_text.setGravity(Gravity.CENTER);
        this.freq_text.setId(0);
        this.freq_text.setOnItemSelectedListener(this);
        // In reduced mode the drop-down fills the width, since the seek row is hidden.
        LinearLayout.LayoutParams freq_layout = new LinearLayout.LayoutParams(reduced ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        freq_layout.gravity = Gravity.CENTER;
        // Child order decides placement: the drop-down goes before the seek row normally and after
        // it for rtl.
        if (!rtl) {
            addView(this.freq_text, freq_layout);
        }
        this.extended_layout = new LinearLayout(context);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        layout.gravity = Gravity.CENTER;
        addView(this.extended_layout, layout);
        if (rtl) {
            addView(this.freq_text, freq_layout);
        }
        this.freq_minus = new AppCompatImageView(context);
        this.freq_minus.setId(R.id.button_minus);
        this.freq_minus.setContentDescription("-");
        this.freq_minus.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (light_theme) {
            this.freq_minus.setImageResource(R.drawable.holo_minus_light);
        } else {
            this.freq_minus.setImageResource(R.drawable.holo_minus);
        }
        this.freq_minus.setOnClickListener(this);
        // The plus button reuses this params object, so both buttons get 5dp margins, e.g. 10px at
        // density 2.0.
        LinearLayout.LayoutParams layout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = (int) (5.0f * getResources().getDisplayMetrics().density);
        layout2.setMargins(margin, margin, margin, margin);
        this.extended_layout.addView(this.freq_minus, layout2);
        // Progress values are offsets from the lowest frequency; setFrequencies sets the max.
        this.freq_seek = new lib3c_seek_bar(context);
        this.freq_seek.setOnSeekBarChangeListener(this);
        this.freq_seek.setPadding(0, 0, 0, 0);
        this.freq_seek.setContentDescription(context.getString(R.string.text_seek));
        LinearLayout.LayoutParams layout3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        layout3.setMargins(margin, margin, margin, margin);
        layout3.gravity = Gravity.CENTER;
        this.extended_layout.addView(this.freq_seek, layout3);
        this.freq_plus = new AppCompatImageView(context);
        this.freq_plus.setId(R.id.button_plus);
        this.freq_plus.setContentDescription("+");
        this.freq_plus.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (light_theme) {
            this.freq_plus.setImageResource(R.drawable.holo_plus_light);
        } else {
            this.freq_plus.setImageResource(R.drawable.holo_plus);
        }
        this.freq_plus.setOnClickListener(this);
        this.extended_layout.addView(this.freq_plus, layout2);
        if (reduced) {
            this.extended_layout.setVisibility(View.GONE);
        }
        // Disabled until setFrequencies receives a usable list and root is available.
        setEnabled(false);
        // Layout editors get a sample four-step list with 1012000 selected.
        if (isInEditMode()) {
            setFrequencies(new int[]{102000, 512000, 1012000, 1524000});
            setFrequency(1012000);
        }
    }

    public lib3c_frequency(Context context) {
        this(context, null);
    }

    public void setReduced(boolean reduced) {
        LinearLayout linearLayout = this.extended_layout;
        if (linearLayout != null) {
            linearLayout.setVisibility(reduced ? View.GONE : View.VISIBLE);
        }
    }

    public int getFrequency() {
        return this.current_frequency;
    }

    /**
     * Shows a frequency given in list units or 1000 times larger. With steps {102000, 512000,
     * 1012000, 1524000}, 1012000000 becomes 1012000 with progress 910000, while 2000000 becomes
     * 2000, falls below the first step and is clamped to 1524000. In-range values are not snapped
     * to a step. Nothing happens during a drag or before a list is set.
     */
    public void setFrequency(int frequency) {
        if (this.prevent_frequency_updates) {
            return;
        }
        if (this.available_frequencies != null) {
            Log.d("3c.ui", "Setting frequency: " + frequency + " != " + this.current_frequency);
            int[] frequencies = this.available_frequencies;
            if (frequencies.length > 0) {
                // Values above the highest step are taken as given in a 1000x finer unit
                if (frequency > frequencies[frequencies.length - 1]) {
                    frequency /= 1000;
                    if (frequency > frequencies[frequencies.length - 1] || frequency < frequencies[0]) {
                        frequency = frequencies[frequencies.length - 1];
                    }
                }
                this.freq_seek.setProgress(frequency - frequencies[0]);
            }
            this.current_frequency = frequency;
            // Values below 10000 are multiplied by 1000 before formatting, e.g. 1012 is passed to
            // getMhz as 1012000.
            if (this.current_frequency < 10000) {
                this.freq_text.setText(lib3c_strings.getMhz(this.current_frequency * 1000));
            } else {
                this.freq_text.setText(lib3c_strings.getMhz(this.current_frequency));
            }
        }
    }

    public int[] getFrequencies() {
        return this.available_frequencies;
    }

    public void setFrequencies(int[] frequencies) {
        setFrequencies(frequencies, false);
    }

    /**
     * Lists are compared by reference, so passing the same array again does nothing, even if its
     * contents or allowNA changed. An empty array is stored but leaves the entries, seek range,
     * allowNA and enabled state unchanged.
     */
    public void setFrequencies(int[] frequencies, boolean allowNA) {
        if (this.prevent_frequency_updates) {
            return;
        }
        if (this.available_frequencies != frequencies) {
            this.available_frequencies = frequencies;
            int[] available = this.available_frequencies;
            if (available.length != 0) {
                // With allowNA the drop-down gets the n/a text at position 0 and each frequency
                // moves one place down; onItemSelected undoes that offset.
                String[] entries = new String[allowNA ? available.length + 1 : available.length];
                this.allowNA = allowNA;
                if (allowNA) {
                    entries[0] = getContext().getString(R.string.text_n_a);
                }
                for (int i = 0; i < available.length; i++) {
                    int freq = available[i];
                    if (freq < 10000) {
                        entries[allowNA ? i + 1 : i] = lib3c_strings.getMhz(1000 * freq);
                    } else {
                        entries[allowNA ? i + 1 : i] = lib3c_strings.getMhz(freq);
                    }
                }
                this.freq_text.setEntries(entries);
                // The range spans last minus first, e.g. 1524000 - 102000 = 1422000 for the sample
                // list.
                this.freq_seek.setMax(available[available.length - 1] - available[0]);
                // This only enables the controls; without root they stay disabled but are still
                // filled.
                if (lib3c_2.root_available) {
                    setEnabled(true);
                }
            }
        }
    }

    public void setTextSize(float text_size) {
        this.freq_text.setTextSize(text_size);
    }

    /**
     * During a drag, snaps the thumb to the nearest step and shows that step without applying it.
     * E.g. progress 500000 on the sample list is 602000, whose nearest step is 512000, so the
     * thumb jumps to 410000. The setProgress call re-enters this method with fromUser false, which
     * the check below skips.
     */
    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int[] frequencies = this.available_frequencies;
        if (frequencies != null && frequencies.length > 0) {
            int freq = frequencies[0] + progress;
            // Skips programmatic changes and raw values equal to the last snapped step.
            if (freq != this.last_frequency && fromUser) {
                int freq2 = getActualFrequency(freq);
                this.last_frequency = freq2;
                seekBar.setProgress(freq2 - this.available_frequencies[0]);
                if (this.last_frequency < 10000) {
                    this.freq_text.setText(lib3c_strings.getMhz(this.last_frequency * 1000));
                } else {
                    this.freq_text.setText(lib3c_strings.getMhz(this.last_frequency));
                }
            }
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
        int[] frequencies = this.available_frequencies;
        if (frequencies != null && frequencies.length > 0) {
            // Whatever `last_frequency` holds at release is applied, so it starts at the current
            // frequency.
            this.last_frequency = this.current_frequency;
            // Stops setFrequency and setFrequencies from moving the thumb under the finger until
            // applyChanges clears the flag; it is not set when the list is empty or missing.
            this.prevent_frequency_updates = true;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Applies last_frequency, which holds either the value from touch start or the last
        // snapped step.
        applyChanges(this.last_frequency);
    }

    /**
     * Plus moves to the next higher step and minus to the next lower one. At either end the value
     * stays the same, and applyChanges still runs with it.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int frequency = this.current_frequency;
        int id = v.getId();
        if (id == R.id.button_plus) {
            frequency = getNextFrequency(frequency);
        } else if (id == R.id.button_minus) {
            frequency = getPreviousFrequency(frequency);
        }
        applyChanges(frequency);
    }

    @Override // android.view.View
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.freq_text.setEnabled(enabled);
        this.freq_minus.setEnabled(enabled);
        this.freq_plus.setEnabled(enabled);
        this.freq_seek.setEnabled(enabled);
    }

    /**
     * Both paths clear prevent_frequency_updates before calling setFrequency, which would
     * otherwise return early, and only then notify frequencyChanged.
     */
    private void applyChanges(final int frequency) {
        if (this.frequencyChangedBackground != null) {
            new lib3c_task<Void, Void, Void>() {
                int new_frequency;

                @Override // lib3c.os.lib3c_task
                protected Void doInBackground(Void... params) {
                    // Stores the request on the worker thread before the callback runs, so
                    // getFrequency already reports it inside the callback.
                    lib3c_frequency.this.current_frequency = frequency;
                    this.new_frequency = lib3c_frequency.this.frequencyChangedBackground.onFrequencyChangedBackground(lib3c_frequency.this, frequency);
                    return null;
                }

                @Override // lib3c.os.lib3c_task
                protected void onPostExecute(Void result) {
                    // Re-enables outside updates before setFrequency, which would otherwise ignore
                    // the result.
                    lib3c_frequency.this.prevent_frequency_updates = false;
                    // setFrequency overwrites this when a list is set; otherwise getFrequency
                    // stays 0.
                    lib3c_frequency.this.current_frequency = 0;
                    // The callback's return value is what gets shown, so the display reflects what
                    // was applied rather than what was requested.
                    int applied = this.new_frequency;
                    if (applied != frequency) {
                        lib3c_frequency.this.setFrequency(applied);
                    } else {
                        lib3c_frequency.this.setFrequency(frequency);
                    }
                    if (lib3c_frequency.this.frequencyChanged != null) {
                        lib3c_frequency.this.frequencyChanged.onFrequencyChanged(lib3c_frequency.this);
                    }
                }
            }.execute(new Void[0]);
            return;
        }
        this.prevent_frequency_updates = false;
        setFrequency(frequency);
        OnFrequencyChanged onFrequencyChanged = this.frequencyChanged;
        if (onFrequencyChanged != null) {
            onFrequencyChanged.onFrequencyChanged(this);
        }
    }

    /**
     * Returns the step closest to request. Ties keep the earlier entry because the comparison is
     * strict, and an empty list gives 0. E.g. 602000 against the sample list gives 512000 (a
     * difference of 90000 versus 410000).
     */
    private int getActualFrequency(int request) {
        int[] frequencies = this.available_frequencies;
        int actual_frequency = 0;
        if (frequencies.length > 0) {
            int smallest_diff_index = 0;
            int smallest_diff = Math.abs(frequencies[0] - request);
            for (int i = 1; i < frequencies.length; i++) {
                if (Math.abs(frequencies[i] - request) < smallest_diff) {
                    smallest_diff = Math.abs(frequencies[i] - request);
                    smallest_diff_index = i;
                }
            }
            actual_frequency = frequencies[smallest_diff_index];
        }
        return actual_frequency;
    }

    /**
     * Returns the first step above request, or request itself when no step is higher or no list is
     * set.
     */
    private int getNextFrequency(int request) {
        int[] frequencies = this.available_frequencies;
        if (frequencies != null) {
            for (int freq : frequencies) {
                if (freq > request) {
                    return freq;
                }
            }
        }
        return request;
    }

    /**
     * Returns the step before the first one that is at least request, e.g. both 700000 and 1012000
     * give 512000. At the first step it returns that step; above the last step, with a one-entry
     * list or with no list, it returns request.
     */
    private int getPreviousFrequency(int request) {
        int[] frequencies = this.available_frequencies;
        if (frequencies != null) {
            int len = frequencies.length;
            for (int i = 1; i < len; i++) {
                if (frequencies[i] >= request) {
                    return frequencies[i - 1];
                }
            }
        }
        return request;
    }

    @Override // lib3c.ui.widgets.lib3c_drop_down.OnItemSelectedListener
    public void onItemSelected(lib3c_drop_down spinner, int position) {
        // Position 0 is the n/a entry and applies 0; later positions map to
        // available_frequencies[position - 1].
        if (this.allowNA) {
            if (position == 0) {
                applyChanges(0);
            }
            if (position > 0 && position < this.available_frequencies.length + 1) {
                applyChanges(this.available_frequencies[position - 1]);
            }
        } else if (position >= 0 && position < this.available_frequencies.length) {
            applyChanges(this.available_frequencies[position]);
        }
    }

    /**
     * Rebuilds the drop-down's params so it fills the width only when the plus button is not
     * shown, then moves it after the seek row for rtl or to the front otherwise.
     */
    public void setRTL(boolean rtl) {
        LinearLayout.LayoutParams freq_layout = new LinearLayout.LayoutParams(this.freq_plus.isShown() ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        freq_layout.gravity = Gravity.CENTER;
        removeView(this.freq_text);
        if (rtl) {
            addView(this.freq_text, freq_layout);
        } else {
            addView(this.freq_text, 0, freq_layout);
        }
    }
}
