package lib3c.ui.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;

import lib3c.os.lib3c_task;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.lib3c_ui;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * Horizontal row of value text, minus button, seek bar, plus button and manual-entry button, with
 * an optional reset button added last. The seek bar works in step units: progress p stands for
 * min_value + p * step_value.
 */
public class lib3c_seek_value_bar extends LinearLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	// UI elements
	private final       AppCompatImageView value_minus;
	private final       AppCompatImageView value_plus;
	private final       Button      value_manual;
	private final       TextView    value_text;
	private final       SeekBar     value_seek;
	private WeakReference<Activity> wr;
	private             OnValueChanged  valueChanged;
	private             OnValueChangedBackground valueChangedBackground;
	private             OnValueChanging valueChanging;

	// Preferences
	private             int         min_value      = 0;
	private             int         max_value      = 100;
	private             String      unit           = "ms";
	private             int         step_value     = 25;
	/**
	 * A value equal to this is shown as the disabled string instead of number and unit.
	 */
	private             int         disabled_value = Integer.MAX_VALUE;
	
	// state of widget
	private             int         default_value;
	private             int         current_value;
	private final       boolean     light;
	
	public interface OnValueChanged {
		void onValueChanged(lib3c_seek_value_bar vc, int new_value);
	}

	public interface OnValueChangedBackground {
		int onValueChangedBackground(lib3c_seek_value_bar vc, int new_value);
	}

	public interface OnValueChanging {
		void onValueChanging(lib3c_seek_value_bar vc, int new_value);
	}

	/**
	 * Set a listener for value changes
	 * 
	 * @param listener listener or null if not needed
	 */
	public void setOnValueChangedBackground(OnValueChangedBackground listener) {
		valueChangedBackground = listener;
	}

	/**
	 * Set a listener for value changes
	 * 
	 * @param listener listener or null if not needed
	 */
	public void setOnValueChanged(OnValueChanged listener) {
		valueChanged = listener;
	}

	/**
	 * Set a listener for value changes while the seek bar is being moved
	 * 
	 * @param listener listener or null if not needed
	 */
	public void setOnValueChanging(OnValueChanging listener) {
		valueChanging = listener;
	}

	/**
	 * Set a "disabled" value that shows as disabled (Integer.MAX_VALUE by default)
	 * 
	 * @param value value to show as disabled
	 */
	public void setDisabledValue(int value) {
		disabled_value = value;
	}

	/**
	 * Constructor
	 * @param context App context
	 */
	@SuppressWarnings("deprecation")
	public lib3c_seek_value_bar(Context context) {
		this(context, null);
	}

	/**
	 * Constructor for android to use
	 * @param context App context
	 * @param attrs XML attributes
	 */
	@SuppressWarnings("deprecation")
	public lib3c_seek_value_bar(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(
					attrs, R.styleable.lib3c_seek_value_bar, 0, 0);
			
			String t = (String) a.getText(R.styleable.lib3c_seek_value_bar_unit);
			if (t != null) this.unit = t;
	
			min_value = a.getInt(R.styleable.lib3c_seek_value_bar_min, 0);
			max_value = a.getInt(R.styleable.lib3c_seek_value_bar_max, 100);
			// The step attribute defaults to 100 here while the field defaults to 25, so an
			// inflated bar without a step attribute moves in steps of 100.
			step_value = a.getInt(R.styleable.lib3c_seek_value_bar_step, 100);

			a.recycle();
		}
		
		// Settings are not read in the layout editor; there the dark drawables are used.
		light = (!isInEditMode() && lib3c_settings.getLightTheme());
		setOrientation(HORIZONTAL);
		
		/**
		 * Text view to show value
		 */
		value_text = new lib3c_text_view(context);
		value_text.setVisibility(View.GONE);
		value_text.setGravity(Gravity.CENTER);
		
		/**
		 * Parameters for layout for each element
		 */
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llp.gravity = Gravity.CENTER;
		llp.setMargins(5, 0, 2, 0);
		addView(value_text, llp);

		/**
		 * Minus value adjustment button
		 */
		value_minus = new AppCompatImageView(context);
		value_minus.setId(R.id.button_minus);
		value_minus.setScaleType(ScaleType.FIT_CENTER);
		value_minus.setContentDescription("-");
		if (light)
			value_minus.setImageResource(R.drawable.holo_minus_light);
		else 
			value_minus.setImageResource(R.drawable.holo_minus);
		value_minus.setOnClickListener(this);
		LinearLayout.LayoutParams llp_buttons = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = (int) (5 * getResources().getDisplayMetrics().density);
		llp_buttons.setMargins(padding, padding, padding, padding);
		llp_buttons.gravity = Gravity.CENTER;
		addView(value_minus, llp_buttons);

		/**
		 * Seek bar to choose value
		 */
		value_seek = new lib3c_seek_bar(context);
		value_seek.setPadding(0, 0, 0, 0);
		// Key increment is in progress units, and one progress unit is one step of the value.
		value_seek.setKeyProgressIncrement(1);
		value_seek.setOnSeekBarChangeListener(this);
		value_seek.setContentDescription(context.getString(R.string.text_seek));
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f);
		llp.setMargins(4, 0, 4, 0);
		llp.gravity = Gravity.CENTER;
		addView(value_seek, llp);
		
		/**
		 * Plus value adjustment button
		 */
		value_plus = new AppCompatImageView(context);
		value_plus.setId(R.id.button_plus);
		value_plus.setScaleType(ScaleType.FIT_CENTER);
		value_plus.setContentDescription("+");
		if (light)
			value_plus.setImageResource(R.drawable.holo_plus_light);
		else 
			value_plus.setImageResource(R.drawable.holo_plus);
		value_plus.setOnClickListener(this);
		addView(value_plus, llp_buttons);
		
		/**
		 * Value as button to choose value by explicit value
		 */
		value_manual = new lib3c_button(context);
		value_manual.setGravity(Gravity.CENTER);
		value_manual.setOnClickListener(this);
		// Id 0 matches none of the button ids, so onClick handles this button in its final branch
		// and opens the manual-entry dialog.
		value_manual.setId(0);
		
		/**
		 * Parameters for layout of manual button
		 */
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER;
		addView(value_manual, llp);

		/**
		 * Show a mid-range value in the layout editor
		 */
		if (isInEditMode())
			setValue((max_value + min_value) / 2);
	}

	/**
	 * Set a reference context to open dialog in
	 * 
	 * @param context Activity
	 */
	public void setDialogContext(Activity context) {
		// Only the first live activity is kept; later calls are ignored until that one has been
		// collected. The weak reference keeps the widget from holding the activity alive.
		if (wr == null || wr.get() == null)
			wr = new WeakReference<>(context);
	}
	
	/**
	 * Get the current value
	 * 
	 * @return the value set
	 */
	public int getValue() {
		return current_value;
	}
	
	/**
	 * Hide the manual adjustment button (text view still active)
	 */
	public void hideButton() {
		value_manual.setVisibility(View.GONE);
		value_text.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Set the unit string
	 * 
	 * @param unit ms, sec, min, h etc...
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	/**
	 * Change the allowed step change value
	 * 
	 * @param step the new step size
	 */
	public void setStep(int step) {
		// Zero is ignored because step_value is a divisor in the progress arithmetic.
		if (step != 0)
			this.step_value = step;
	}
	
	/**
	 * Set the value range allowed
	 * 
	 * @param min minimum value
	 * @param max maximum value
	 */
	public void setValueRange(int min, int max) {
		min_value = min;
		max_value = max;
		
		// set max + steps values
		if (min != 0 || max != 0) {
			value_seek.setMax((max - min) / step_value);
			value_seek.setProgress((current_value - min_value) / step_value);
		}
	}

	/**
	 * Set the default value for the reset button
	 * 
	 * @param value the default value
	 */
	public void setDefaultValue(final int value) {

		/**
		 * Nothing to do if the reset button was already added
		 */
		if (getChildCount() != 0 && getChildAt(getChildCount() - 1) instanceof AppCompatImageButton)
			return;
		
		/**
		 * The new default value (for reset button)
		 */
		this.default_value = value;
		
		/**
		 * The reset button
		 */
		AppCompatImageButton reset = new AppCompatImageButton(getContext());
		if (light)
			reset.setImageResource(R.drawable.content_undo_light);
		else 
			reset.setImageResource(R.drawable.content_undo);
		reset.setOnClickListener(this);
		reset.setId(R.id.button_reset);
		
		/**
		 * Parameters for layout of reset button
		 */
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER;
		addView(reset, llp);
		
		lib3c_ui_utils.initViews(getContext(), this);
	}
	
	/**
	 * Change the string value to show in manual setting button
	 * 
	 * @param text the text to show in manual button
	 */
	public void setValue(String text) {
		value_manual.setText(text);
		value_text.setText(text);
	}
	
	/**
	 * Change the string value to show in manual setting button
	 * 
	 * @param value the value
	 */
	public void setValue(int value) {
		// current_value is stored even when it is the disabled value or outside the range.
		current_value = value;
		
		if (current_value == disabled_value) {
			value_manual.setText(getContext().getString(R.string.text_disabled));
			value_text.setText(getContext().getString(R.string.text_disabled));			
		} else {
			value_manual.setText(current_value + unit);
			value_text.setText(current_value + unit);
		}

		// Values below min_value leave the thumb where it was. Example: min 0, max 1000, step 25,
		// value 260 gives max 40 and progress 10.
		if ((min_value != 0 || max_value != 0) && current_value >= min_value) {
			value_seek.setMax((max_value - min_value) / step_value);
			value_seek.setProgress((current_value - min_value) / step_value);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		value_minus.setEnabled(enabled);
		value_plus.setEnabled(enabled);
		value_seek.setEnabled(enabled);
		value_manual.setEnabled(enabled);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress changes made by setValue arrive with fromUser false, so they do not loop back
		// here.
		if (fromUser) {
			intermediate_value = getValue(progress);
			// During a drag only the display and valueChanging are updated; the other listeners
			// run once on release.
			setValue(intermediate_value);
			if (valueChanging != null) {
				valueChanging.onValueChanging(this, intermediate_value);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Starts from the current value so a release without movement reapplies it.
		intermediate_value = current_value;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Applies the last value reached by user movement.
		applyChanges(intermediate_value);
	}
	
	private int intermediate_value;

	@Override
	public void onClick(View v) {
		// Plus and minus clamp to the range; reset shows the default at once and still goes
		// through applyChanges.
		int value = current_value;
        int id = v.getId();
		if (id == R.id.button_reset) {
			value = default_value;
			// Shown before applyChanges, since with listeners set the display update there is
			// deferred to a task.
			setValue(value);
		} else if (id == R.id.button_plus) {
			value = (int) Math.min(Math.max((long) value + step_value, min_value), max_value);
		} else if (id == R.id.button_minus) {
			value = (int) Math.min(Math.max((long) value - step_value, min_value), max_value);
		} else {
			// Manual entry needs an activity from setDialogContext; without one the click falls
			// through and reapplies current_value.
			if (wr != null) {
				Activity act = wr.get();
				if (act != null) {
					final EditText value_edit = new lib3c_edit_text(act);
					value_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
					value_edit.setText(String.valueOf(value));
												
					lib3c_ui.createStyledDialogBuilder(act)
							.setMessage(R.string.text_select_value)
										.setCancelable(true)
					.setView(value_edit)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						try {
							// Out-of-range entries are clamped; empty text or a number too large
							// for an int throws NumberFormatException and changes nothing.
							int value1 = Integer.parseInt(value_edit.getText().toString());
							if (value1 > max_value)
								value1 = max_value;
							else if (value1 < min_value)
								value1 = min_value;

							applyChanges(value1);
						} catch (NumberFormatException ignored) {
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
						.show(true);
					
					lib3c_ui_utils.selectAndShowKeyboard(getContext(), value_edit);
				}
				// The OK button applies the value itself, so the common applyChanges below is
				// skipped.
				return;
			}
		}

		applyChanges(value);
	}
	
	/**
	 * With any listener set, the background listener runs in doInBackground and its returned value
	 * is what gets shown; valueChanged then runs in onPostExecute with the value passed in, not
	 * the returned one. Without listeners the value is only shown.
	 */
	private void applyChanges(final int value) {
		/**
		 * We have a background handler, so run it as task
		 */
		if (valueChangedBackground != null || valueChanged != null) {
			new lib3c_task<Void, Void, Void>() {
				int new_value;

				@Override
				protected Void doInBackground(Void... params) {
					if (valueChangedBackground != null)
						new_value = valueChangedBackground.onValueChangedBackground(lib3c_seek_value_bar.this, value);
					else
						new_value = value;
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					/**
					 * If handler decides to change value, set it, else set original
					 */
					if (new_value != value)
						setValue(new_value);
					else
						setValue(value);
					
					if (valueChanged != null) {
						valueChanged.onValueChanged(lib3c_seek_value_bar.this, value);
					}
				}
			}.execute();
		/**
		 * No handler, set directly
		 */
		} else {
			setValue(value);
		}
	}
	
	private int getValue(int progress) {
		// Example: progress 3, step 25, min 100 gives 175.
		return getClosest(progress * step_value) + min_value;
	}
	
	private int getClosest(int x) {
		// Rounds x to the nearest multiple of step_value: x 60, step 25 gives 2.4, rounded to 2,
		// so 50; x 63 gives 2.52, rounded to 3, so 75.
		return Math.round((float)x / step_value) * step_value;
	}
}
