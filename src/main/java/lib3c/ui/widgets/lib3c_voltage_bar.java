/*
 * A horizontal voltage control built from a manual-entry button, minus and plus icons, and a
 * titled seek bar whose progress is the offset from min_voltage. Seek drags, plus/minus clicks and
 * the manual dialog each end in applyChanges, which asks the OnVoltageChanged listener (in
 * doInBackground) to apply the value and then refreshes the display through setMV with whatever
 * voltage the listener returned. setMV and setTitle share the stock, range and current fields, so
 * setMVRange and setTitle with a nonzero stock must be called before setMV can position the bar or
 * annotate the title. Without root access, plus and minus are hidden and the seek bar and manual
 * button are disabled.
 */
package lib3c.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import lib3c.lib3c_2;
import lib3c.os.lib3c_task;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.lib3c_ui;
import lib3c.ui.utils.lib3c_ui_utils;

import static lib3c.lib3c_strings.getMV;
import static lib3c.lib3c_strings.getMhz;

public class lib3c_voltage_bar extends LinearLayout implements OnSeekBarChangeListener, OnClickListener
{
	public interface OnVoltageChanged {
		public int onVoltageChanging(lib3c_voltage_bar bar, int voltage);
		public void onVoltageChanged(lib3c_voltage_bar bar, int voltage);
	}
	
	/**
	 * Static, so setMicroV on any bar changes the drag clamp for every instance; onProgressChanged
	 * scales it by 1000 (25 gives 25000, 12500 gives 12500000).
	 */
	private static       int         MAX_VOLTAGE_MOVE     = 25;
	
	private final SeekBar            voltage_seek;
	private final TextView           voltage_title;
	private final AppCompatImageView voltage_minus;
	private final AppCompatImageView voltage_plus;
    private final Button voltage_manual;
	
	private int min_voltage;
	private int max_voltage;
	private int stock_voltage;
	private int stock_frequency;
	private int current_voltage;
	private Activity activityCtx;
	/**
	 * Running voltage during a drag; seeded from current_voltage when the touch starts and applied
	 * when it stops.
	 */
	private int last_voltage;
	private boolean prevent_voltage_updates = false;
	/**
	 * Step used by plus/minus, keyboard increments and snapping in getClosest25; setMicroV
	 * switches it between 25 and 12500.
	 */
	private int minSteps = 25;
	private OnVoltageChanged voltageChanged;

	public void setOnVoltageChanged(OnVoltageChanged voltageChanged) {
		this.voltageChanged = voltageChanged;
	}

	public lib3c_voltage_bar(Context context) {
		this(context, null);
	}
		
    public lib3c_voltage_bar(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        boolean light_theme = lib3c_settings.getLightTheme();
             
        setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // add title
    	voltage_title = new lib3c_label(context);
        voltage_title.setGravity(Gravity.CENTER);
        mainLayout.addView(voltage_title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); 
        
        // add subs layout
        LinearLayout subLayout = new LinearLayout(context);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        //minus button
        voltage_minus = new AppCompatImageView(context);
        voltage_minus.setId(R.id.button_minus);
        voltage_minus.setScaleType(ScaleType.FIT_CENTER);
        if (light_theme) {
        	voltage_minus.setImageResource(R.drawable.holo_minus_light);
        } else {
	        voltage_minus.setImageResource(R.drawable.holo_minus);
        }
        voltage_minus.setOnClickListener(this);
        LayoutParams params_up = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels for the icon margins, e.g. density 2.0 gives 10 px.
        int dpAsPixels = (int) (scale*5);
        params_up.setMargins(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
        params_up.gravity = Gravity.CENTER;

        // add seek bar
        voltage_seek = new lib3c_seek_bar(context);
        if (!lib3c_2.root_available) {
        	// cannot become active when no root access
        	voltage_seek.setEnabled(false);
        }
        voltage_seek.setPadding(0, 0, 0, 0);
        voltage_seek.setKeyProgressIncrement(minSteps);
        voltage_seek.setOnSeekBarChangeListener(this);
        LayoutParams params_seek = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        params_seek.setMargins(4, 0, 4, 0);
        params_seek.gravity = Gravity.CENTER;
        subLayout.addView(voltage_seek, params_seek); 
        
        //plus button
        voltage_plus = new AppCompatImageView(context);
        voltage_plus.setId(R.id.button_plus);
        voltage_plus.setScaleType(ScaleType.FIT_CENTER);
        if (light_theme) {
        	voltage_plus.setImageResource(R.drawable.holo_plus_light);
        } else {
	        voltage_plus.setImageResource(R.drawable.holo_plus);
        }
        voltage_plus.setOnClickListener(this);

        LayoutParams params_subs = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params_subs.setMargins(10, 0, 10, 10);
        mainLayout.addView(subLayout, params_subs);
        
        // manual edit button
        voltage_manual = new AppCompatButton(context);
        voltage_manual.setGravity(Gravity.CENTER);
        voltage_manual.setOnClickListener(this);
        // Id 0 matches neither button_plus nor button_minus, so onClick routes this button to the
        // manual-entry dialog branch.
        voltage_manual.setId(0);
        
        if (!lib3c_2.root_available) {
        	// cannot become active when no root access
        	voltage_plus.setVisibility(View.GONE);
        	voltage_minus.setVisibility(View.GONE);
        	voltage_seek.setEnabled(false);
        	voltage_manual.setEnabled(false);
        }
        
        LayoutParams params_manual = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params_manual.gravity = Gravity.CENTER;
        
        // add sub element at right place
        addView(voltage_manual, params_manual);
        addView(voltage_minus, params_up);
        addView(mainLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        addView(voltage_plus, params_up);
    }

    public void setActivityContext(Activity activity) {
		activityCtx = activity;
	}
	
	public int getVoltage() {
		return current_voltage;
	}
	
	public void setTitle(int frequency, int stock) {
		setTitle(frequency, stock, 0);
	}
	
	/**
	 * A zero stock shows only the frequency; otherwise the stock voltage is shown, followed by a
	 * signed difference when current is nonzero and differs. Example: stock 1100, current 1050
	 * gives diff -50, so the title reads stock minus getMV(50).
	 */
	public void setTitle(int frequency, int stock, int current) {
		if (stock != 0) {
 			stock_voltage = stock;
 			stock_frequency = frequency;
        	if (current != 0 && current != stock_voltage) {
	        	int diff = current - stock_voltage;
	        	if (diff < 0) {
		        	voltage_title.setText(getMhz(stock_frequency) + 
		        			" (" + getMV(stock_voltage) + " - " + getMV(-diff) + ")");
	        	} else {
		        	voltage_title.setText(getMhz(stock_frequency) + 
		        			" (" + getMV(stock_voltage) + " + " + getMV(diff) + ")");
	        	}
        	} else {
	        	voltage_title.setText(getMhz(stock_frequency) + 
	        			" (" + getMV(stock_voltage) + ")");
        	}
        } else {
	    	voltage_title.setText(getMhz(frequency));
		}
	}
	
	public void setMVRange(int c_min_voltage, int c_max_voltage) {
		min_voltage = c_min_voltage;
		max_voltage = c_max_voltage;
        // update range and value of voltage seek bar
        if (min_voltage != 0 && max_voltage != 0) {
			if (current_voltage > min_voltage) {
		        voltage_seek.setMax(max_voltage - min_voltage);
		        voltage_seek.setProgress(current_voltage - min_voltage);
	        }
        }
	}

	/**
	 * Always updates the manual button text; the seek bar moves only when the range is set and
	 * voltage is at least min_voltage, and the title is refreshed only once a stock voltage is
	 * known.
	 */
	public void setMV(int voltage) {
		current_voltage = voltage;
		
		// update range and value of voltage seek bar
		voltage_manual.setText(getMV(current_voltage));
		
		if (min_voltage != 0 && max_voltage != 0) {
			if (current_voltage >= min_voltage) {
				voltage_seek.setMax(max_voltage - min_voltage);
				// Skipping an unchanged progress avoids redundant setProgress calls while setMV is
				// driven from onProgressChanged during a drag.
				if (voltage_seek.getProgress() != current_voltage - min_voltage) {
		        	voltage_seek.setProgress(current_voltage - min_voltage);
		        }
	        }
		}
		
		// update title when we change value
		if (stock_voltage != 0) {
	        setTitle(stock_frequency, stock_voltage, current_voltage);
		}
	}
	
	public void setMicroV(boolean microV) {
		minSteps = microV ? 12500 : 25;
		// The drag clamp follows the step size, so a single progress event can move at most one
		// thousand steps.
		MAX_VOLTAGE_MOVE = minSteps;
	}
	
    public void setTextSize(float textSize) 
    {
    	voltage_title.setTextSize(textSize);
    }

	@Override
	public void onClick(View view) 
	{
		// Plus/minus adjust from the last applied voltage, e.g. 1000 with step 25 becomes 1025 or
		// 975, and the result goes straight to applyChanges.
		int voltage = current_voltage;
		
		if (view.getId() == R.id.button_plus) {
			voltage += minSteps;
		} else if (view.getId() == R.id.button_minus) {
			voltage -= minSteps;
		} else if (activityCtx != null) {
			final EditText voltage_edit = new lib3c_edit_text(activityCtx);
			voltage_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			voltage_edit.setText(String.valueOf(voltage));
			lib3c_ui.createStyledDialogBuilder(activityCtx)
            .setMessage(R.string.text_select_voltage)
				.setCancelable(true).setView(voltage_edit).
			    setPositiveButton(android.R.string.ok, (dialog, id) -> {
			        try {
			            // Whatever number is typed goes through applyChanges as is, without range
			            // or step snapping.
			            applyChanges(Integer.parseInt(voltage_edit.getText().toString()));
			        } catch (NumberFormatException e) {
			            // empty or out-of-range entry, keep current voltage
			        }
			    }).
			    setNegativeButton(android.R.string.cancel, null).show(true);
			// Runs after show so the edit field is on screen when focus and the soft keyboard are
			// requested.
			lib3c_ui_utils.selectAndShowKeyboard(getContext(), voltage_edit);
			return;
		} else {
			// no activity to show the manual entry dialog
			return;
		}
		
		applyChanges(voltage);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		voltage_title.setEnabled(enabled);
    	voltage_minus.setEnabled(enabled);
    	voltage_plus.setEnabled(enabled);
    	voltage_seek.setEnabled(enabled);
    	voltage_manual.setEnabled(enabled);
	}

	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean from_user) 
	{		
		if (from_user) {
			// Each user move is limited to MAX_VOLTAGE_MOVE*1000 from the running value. Example:
			// last 1000, snapped target 1200, step 25 gives delta 200, below 25000, so
			// last_voltage becomes 1200 and setMV shows it.
			int delta = getVoltage(progress) - last_voltage;
			if (Math.abs(delta) > MAX_VOLTAGE_MOVE*1000) {
				if (delta < 0) delta = -MAX_VOLTAGE_MOVE*1000;
				else delta = MAX_VOLTAGE_MOVE*1000;
			}
			last_voltage += delta;
			setMV(last_voltage);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) 
	{
		last_voltage = current_voltage;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) 
	{
		// Only the release applies the value; intermediate progress events just update the display
		// through setMV.
		applyChanges(last_voltage);
	}
	
	private void applyChanges(final int voltage) {
		if (voltageChanged != null) {
			new lib3c_task<Void, Void, Void>() {
				int new_voltage;
				
				@Override
				protected Void doInBackground(Void... params) {
					// The listener's return value is taken as the voltage actually in effect and
					// is what the UI shows afterwards.
					new_voltage = voltageChanged.onVoltageChanging(lib3c_voltage_bar.this, voltage);
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// notify voltage changed
					voltageChanged.onVoltageChanged(lib3c_voltage_bar.this, voltage);
					prevent_voltage_updates = false;
					// update UI
					if (new_voltage != voltage) {
						setMV(new_voltage);
					} else {
						setMV(voltage);
					}
				}
			}.execute();
		} else {
			prevent_voltage_updates = false;
			setMV(voltage);
		}
	}
	
	private int getVoltage(int progress) {
		// Progress is snapped to a multiple of minSteps. With minSteps 25, progress 137 rounds to
		// 125, so the voltage is min_voltage + 125.
		progress = getClosest25(progress);
    	return min_voltage + progress;
	}
	
	private int getClosest25(int value) {
		// Rounds to the nearest multiple of minSteps: 140/25 = 5.6 rounds to 6, giving 150; in
		// microvolt mode 20000/12500 = 1.6 rounds to 2, giving 25000.
		return Math.round((float)value / minSteps) * minSteps;
	}

	/**
	 * Lists voltages from index 1 onward, so index 0 is never shown, and wraps the entry at index
	 * current in brackets. Example: current 2 with three entries shows entry 1, then entry 2 in
	 * brackets.
	 */
	public void setMulti(int current, int[] voltages) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < voltages.length; i++) {
            if (i == current) {
                text.append("[").append(getMV(voltages[i])).append("] ");
            } else {
                text.append(getMV(voltages[i])).append(" ");
            }
        }
        voltage_manual.setText(text.toString());
	}
}
