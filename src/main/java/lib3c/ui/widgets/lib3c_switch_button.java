package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import java.util.Arrays;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * A multi-state switch button widget
 */
public class lib3c_switch_button extends LinearLayout implements Checkable, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener {
	private String          text;
	private String[]        states;
	private int[]           state_colors;
	private TextView[]      state_views;
	private AppCompatButton  track;
	private OnCheckedChangeListener checkedListener;
	private int             checked = 0;
	private LinearLayout    ll;
	private float           start_position;
	private boolean         moved;
	private int             orientation = 0;
	private int 		    button_type;
	
	/**
	 * The interface definition for a callback to be invoked when the checked state changes
	 */
	public interface OnCheckedChangeListener {
		/**
		 * Called when the checked state of a compound button has changed.
		 * 
		 * @param button the compound button whose state has changed
		 * @param isChecked boolean True if the new state is checked, false if the new state is unchecked
		 */
		public void onCheckedChanged(lib3c_switch_button button, boolean isChecked);
	}

	/**
	 * Creates a lib3c_switch_button in the given context/
	 * @param context Context in which the button will be displayed
	 */
	public lib3c_switch_button(Context context) {
		this(context, null);
	}
	
	/**
	 * Creates a lib3c_switch_button in the given context and initializing the text,
	 * number of states and color of each state from the <code>attrs</code> parameter.
	 * 
	 * @param context Context in which the button will be displayed
	 * @param attrs parameters of the button
	 */
	public lib3c_switch_button(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			int state_array = 0;
			if (attrs != null) {
				TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lib3c_switch_button, 0, 0);
				orientation = a.getInt(R.styleable.lib3c_switch_button_orientation, 0);
				state_array = a.getResourceId(R.styleable.lib3c_switch_button_states, 0);
				if (state_array != 0)
					states = this.getResources().getStringArray(state_array);
				int color_array = a.getResourceId(R.styleable.lib3c_switch_button_colors, 0);
				if (color_array != 0) {
					String [] tmp_colors = this.getResources().getStringArray(color_array);
					int length = tmp_colors.length;
					state_colors = new int[length];
					for (int i = 0; i < length; ++i)
						if (tmp_colors[i].startsWith("#"))
							state_colors[i] = Color.parseColor(tmp_colors[i]);
				}
				a.recycle();
			
				String namespace = "http://schemas.android.com/apk/res/android";
				text = attrs.getAttributeValue(namespace, "text");
				// A raw "@..." value means the text attribute is a resource reference; if no
				// resource id is found, the digits after "@" are parsed as the id, and any failure
				// leaves the header empty.
				if (text != null && text.startsWith("@")) {
					try {
						int id = attrs.getAttributeResourceValue(namespace, "text", 0);
						if (id == 0)
							id = Integer.parseInt(text.substring(1));
						text = context.getString(id);
					} catch (Exception e) {
						text = null;
					}
				}
			}

			// Now set defaults if not set
			if (states == null)
				states = new String[] { context.getString(R.string.text_off), context.getString(R.string.text_on) };
			int length = states.length;
			if (state_colors == null)
				state_colors = new int[length];
			
			setOnClickListener(this);
			
			// Order matters: prepareView() creates ll and track, which setAttributes() and
			// createStates() need, and state_views must exist before updateActiveStates().
			prepareView(context);
			setAttributes(context, attrs);

			createStates(context);
			
			updateActiveStates();
			
		} catch (Exception e) {
			Log.e("3c.ui", "Failed to initialize ccc71_switch_button", e);
		}
	}

	/**
	 * Sets the attributes for this button
	 */
	public void setAttributes(Context context, AttributeSet attrs) {
		// Now get the state label attributes
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lib3c_switch_button, 0, 0);
			String texton = (String) a.getText(R.styleable.lib3c_switch_button_textOn);
			String texton2 = (String) a.getText(R.styleable.lib3c_switch_button_textOnBis);
			String textoff = (String) a.getText(R.styleable.lib3c_switch_button_textOff);
			if (textoff != null)
				setTextOff(textoff);
			// A second "on" label switches to three states; it is applied after enableTriState()
			// so the default third label is overwritten.
			if (texton2 != null) {
				enableTriState(true);
				setTextOn(texton, texton2);
			} else if (texton != null) {
				setTextOn(texton);
			}
			a.recycle();
		}
	}
		
	/**
	 * Enable or disable tri-state
	 * @param enabled whether to switch to tri-state
	 */
	public void enableTriState(boolean enabled) {
		// Only rebuilds when the state count actually changes between 2 and 3. Growing a list
		// shorter than 3 gives a default third label, and any new colour slot is 0 until
		// createStates() fills it.
		if (enabled != (states.length == 3)) {
			if (enabled) {
				if (states.length < 3) {
					states = Arrays.copyOf(states, 3);
					state_colors = Arrays.copyOf(state_colors, 3);
					states[2] = getContext().getString(R.string.text_initd);
				}
			} else {
				states = Arrays.copyOf(states, 2);
				state_colors = Arrays.copyOf(state_colors, 2);
			}
			createStates(getContext());
		}
	}
	
	/**
	 * Sets what label will be shown when button is "on"
	 * @param texton the new label value
	 */
	public void setTextOn(String texton) {
		if (states != null && states.length > 1) {
			states[1] = texton;
			createStates(getContext());
		}
	}

	/**
	 * Sets what label will be shown when button is "on"
	 * @param texton1 the new first on state label value
	 * @param texton2 the new 2nd on state label value
	 */
	public void setTextOn(String texton1, String texton2) {
		if (states != null) {
			if (states.length > 2) {
				states[1] = texton1;
				// A pending drag only resizes and moves the track; the final state is picked on
				// ACTION_UP from the track centre, so the header text keeps the original layout
				// until then.
				states[2] = texton2;
			} else {
				// Grows a two-state button to three; the new colour slot is 0 and gets the usage
				// colour in createStates().
				states = Arrays.copyOf(states, 3);
				state_colors = Arrays.copyOf(state_colors, 3);
				states[1] = texton1;
				states[2] = texton2;
			}
			createStates(getContext());
		}
	}

	/**
	 * Sets what label will be shown when button is "off"
	 * @param textoff the new label value
	 */
	public void setTextOff(String textoff) {
		if (states != null && states.length > 0) {
			states[0] = textoff;
			createStates(getContext());
		}
	}

	/**
	 * Sets what label will be shown when button is on/off
	 * @param texton the new "on" label value
	 * @param textoff the new "off" label value
	 */
	public void setTextOnOff(String texton, String textoff) {
		if (states != null && states.length > 1) {
			states[0] = textoff;
			states[1] = texton;
			createStates(getContext());
		}
	}
	
	/**
	 * Specify the orientation of the button. It is horizontal by default.
	 * @param orientation either LinearLayout.HORIZONTAL or LinearLayout.VERTICAL
	 */
	public void setOrientation(int orientation) {
		if (this.orientation != orientation) {
			this.orientation = orientation;
			// The layout is re-inflated for the new direction, so the state views must be rebuilt
			// as well; 0 is horizontal and 1 is vertical.
			prepareView(getContext());
			createStates(getContext());
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			moved = false;
			start_position = (orientation == 0 ? event.getX() : event.getY());
			break;
			
		case MotionEvent.ACTION_MOVE:
			float position = (orientation == 0 ? event.getX() : event.getY());
			float origin = position - start_position;
			float left = (orientation == 0 ? track.getLeft() : track.getTop());
			// A travel of more than 10 px marks the gesture as a drag, so ACTION_UP selects by
			// position and the touch is consumed instead of falling through to the click.
			if (Math.abs(origin) > 10)
				moved = true;
			
			// Force bounds
			int max = 0;
			if (orientation == 0) {
				max = (((View)track.getParent()).getWidth() - track.getWidth());
			} else {
				max = (((View)track.getParent()).getHeight() - track.getHeight());
			}
			// Clamps the track inside its parent, from 0 to parent size minus track size.
			if (left + origin < 0)
				origin = -left;
			else if (left + origin > max)
				origin = max - left;
			
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) track.getLayoutParams();
			if (orientation == 1)
				params.setMargins(0, (int) (left + origin), 0, 0);
			else
				params.setMargins((int) (left + origin), 0, 0, 0);

			// Resize the track as well while it moves between states
			requestDisallowInterceptTouchEvent(true);
			// The nearest state uses the track's laid-out edge, which lags the new margin by one
			// layout pass.
			int nearest = getNearestState(orientation == 0 ? track.getLeft() : track.getTop());
			int size = getSizeRatio(nearest, (int) (left + origin));
			if (size != 0) {
				if (orientation == 0)
					params.width = size;
				else
					params.height = size;
			}
			track.requestLayout();
			return true;
			
		case MotionEvent.ACTION_UP:
			if (moved) {
				int track_middle = 0;
				if (orientation == 0)
					track_middle = track.getLeft() + track.getWidth() / 2;
				else
					track_middle = track.getTop() + track.getHeight() / 2;
				setChecked(getNearestState(track_middle));
				updateActiveStates();
			}
			break;

		default:
			return false;
		}
		// Returns true only after a drag, so a plain tap still reaches the click listener and
		// toggles.
		return moved;
	}
	
	public boolean isTriStateEnabled() {
		return states.length == 3;
	}
	
	/**
	 * Register a callback to be invoked when the checked state of this button
	 * changes.
	 * 
	 * @param listener
	 *            the callback to call on checked state change
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedListener = listener;
	}
	
	@Override
	public void onGlobalLayout() {
		// Runs once per prepareView(), which registers it again after each re-inflation.
		getViewTreeObserver().removeOnGlobalLayoutListener(this);
		if (orientation == 0) {
		    Button text = (Button) findViewById(R.id.button);
		    View parent = (View) text.getParent();
		    ViewGroup.LayoutParams lps = text.getLayoutParams();
		    // In horizontal layout the header button is stretched to its parent's measured width.
		    lps.width = parent.getWidth();
		}
	    updateActiveStates();
	}

	@Override
	public void setChecked(boolean check) {
		// Only acts when the boolean differs from the current on/off view; any non-zero state
		// counts as checked, so setChecked(true) from state 2 does nothing.
		if ((checked == 0) == check) {
			checked = (check ? 1 : 0);
			if (checkedListener != null)
				checkedListener.onCheckedChanged(this, check);
			updateActiveStates();
		}
	}
	
	@Override
	public boolean isChecked() {
		return (checked != 0);
	}
	
	@Override
	public void toggle() {
		// Goes through the int overload so a tri-state button steps 0, 1, 2 and back to 0 instead
		// of flipping between two values.
		setChecked(checked + 1);
	}

	@Override
	public void onClick(View v) {
		toggle();
	}
	
	@Override
	public void setEnabled(boolean enable) {
		if (isEnabled() != enable) {
			super.setEnabled(enable);
			((Button) findViewById(R.id.button)).setEnabled(enable);
			((TextView) findViewById(R.id.switch_header)).setEnabled(enable);
			if (!enable) {
				track.setSupportBackgroundTintList(null);
			}
			else {
				if (button_type >= 13) {
					track.setSupportBackgroundTintMode(PorterDuff.Mode.MULTIPLY);
			        track.setSupportBackgroundTintList(ColorStateList.valueOf(lib3c_settings.getUsageColor()));
				}
				updateActiveStates();
			}
			track.setEnabled(enable);
		}
	}
	
	/**
	 * Sets the text to appear in the header
	 * @param resid the id of the string resource to use
	 */
	public void setText(int resid) {
		final TextView txt = (TextView) findViewById(R.id.switch_header);
		txt.setText(resid);
		if (txt.getContentDescription() == null)
			txt.setContentDescription(getContext().getString(resid));
	}
	
	/**
	 * Sets the text of the button
	 * @param text the new text of the button
	 */
	public void setText(String text) {
		final TextView txt = (TextView) findViewById(R.id.switch_header);
		txt.setText(text);
		if (txt.getContentDescription() == null)
			txt.setContentDescription(text);
	}
	
	/**
	 * Retrieves the value of the header (which last setText() set)
	 * @return the current value of the header
	 */
	public String getText() {
		return ((TextView) findViewById(R.id.switch_header)).getText().toString();
	}
	
	/**
	 * Sets which state to display
	 * @param check index of the state to display
	 */
	public void setChecked(int check) {
		// Make sure check ends up in +ve values and within bounds
		while (check >= states.length) {
			check -= states.length;
		}
		if (check < 0)
			check = 0;
		if (checked != check) {
			checked = check; 
			if (checkedListener != null)
				checkedListener.onCheckedChanged(this, check != 0);
			updateActiveStates();
		}
		// Re-applied on every call so the state labels stay drawn above the track after pressing
		// or dragging changes the stacking.
		ll.setZ(10000f);
	    track.setZ(9999f);
		track.setPressed(false);
	}
	
	/**
	 * Finds what state should be chosen according to the given grid position
	 * @param grid_x the X (or Y) grid position
	 * @return the index of the text view which contains this position
	 */
	private int getNearestState(int grid_x) {
		final int length = state_views.length;
		for (int i = 0; i < length; ++i) {
			View s = state_views[i];
			if (orientation == 0 && s.getLeft() <= grid_x && s.getRight() >= grid_x)
				return i;
			if (orientation == 1 && s.getTop() <= grid_x && s.getBottom() >= grid_x)
				return i;
		}
		// A position between or outside all state views keeps the current state rather than
		// snapping to one.
		return checked;
	}
	
	/**
	 * Finds what width (or height) the button should get to when dragged from the given nearest state to the given current position.
	 * @param nearest_state the nearest state index
	 * @param grid_x the X (or Y) grid position
	 * @return the corresponding size (width or height) of the track passing on grid_x, based on its position between state n/n+1
	 */
	private int getSizeRatio(int nearest_state, int grid_x) {
		// This computes the closest state lengths except the last one
		if (nearest_state >= state_views.length - 1)
			return 0;

		View s1 = state_views[nearest_state];
		View s2 = state_views[nearest_state + 1];
		float pos2, pos1;

		int width1, width2;
		if (orientation == 1) {
			width1 = s1.getHeight() + ll.getTop() * 2;
			width2 = s2.getHeight() + ll.getTop() * 2;
		} else {
			width1 = s1.getWidth() + ll.getLeft() * 2;
			width2 = s2.getWidth() + ll.getLeft() * 2;
		}

		if (orientation == 1) {
			pos1 = s1.getTop();
			pos2 = s2.getTop();
		} else {
			pos1 = s1.getLeft();
			pos2 = s2.getLeft();
		}
		// Linear blend between the two neighbouring state sizes: with pos1 = 0, pos2 = 100 and
		// grid_x = 25, ratio1 = 0.75 and ratio2 = 0.25, so widths 80 and 120 give 90. Both ratios
		// leave 0..1 once grid_x passes pos2, and pos1 == pos2 divides by zero.
		float ratio1 = (pos2 - grid_x) / (pos2 - pos1);
		float ratio2 = (grid_x - pos1) / (pos2 - pos1);
		return (int) (ratio1 * width1 + ratio2 * width2);
	}
	
	/**
	 * Inflates the switch layout into this view and sets up the header, button and track.
	 * @param context the current context
	 */
	private void prepareView(Context context) {
		removeAllViews();
		LayoutInflater mInflater = LayoutInflater.from(context);
		LinearLayout inflated = (LinearLayout) mInflater.inflate(orientation == 1 ? R.layout.at_switch_button_vertical : R.layout.at_switch_button_horizontal, this, false);

		// Copy all inflated views into this
		int len = inflated.getChildCount();
		// Always takes child 0, because removing it shifts the remaining children down; len is
		// read before the loop since the count shrinks.
		for (int i = 0; i < len; ++i) {
			View v = inflated.getChildAt(0);
			inflated.removeViewAt(0);
			addView(v);
		}
		
		AppCompatButton button = (AppCompatButton) findViewById(R.id.button);
		button.setFocusable(false);
		button.setClickable(false);
		// No elevation on the button
	   	button.setElevation(0);
		
		if (isInEditMode())
			button_type = -1;
		else
			button_type = lib3c_ui_utils.getButtonStyle(context);

		if (button_type >= 0) {
			if (button_type == 0) {
				button.setBackgroundColor(Color.TRANSPARENT);
			} else {
				// Style n uses background index n - 1; 0 means transparent and -1, set in edit
				// mode, skips styling.
				button.setBackgroundResource(lib3c_ui_utils.button_backgrounds[button_type - 1]);
				button.setSupportBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
				button.setSupportBackgroundTintMode(PorterDuff.Mode.MULTIPLY);
			}
			final float scale = context.getResources().getDisplayMetrics().density;
			int pix = (int) (6 * scale);
			button.setPadding(pix, pix, pix, (int)(8 * scale));
			ViewGroup.LayoutParams lp = button.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams && button_type != 0) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				pix = (int)(0 * scale);
				mlp.setMargins(pix, pix, pix, pix);
				button.setLayoutParams(mlp);
			}
		}

		// Hook other events 
		TextView txt = (TextView) findViewById(R.id.switch_header);
		txt.setText(text);
		txt.setOnClickListener(this);
		
		track = (AppCompatButton) findViewById(R.id.track);
		track.setOnClickListener(this);
		track.setOnTouchListener(this);
		track.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				v.setPressed(false);
			}
		});
		
		if (button_type > 0) {
			track.setBackgroundResource(lib3c_ui_utils.button_backgrounds[button_type - 1]);
			// Styles 13 and above tint the track with the usage colour, and setEnabled() restores
			// this tint after it is cleared on disable.
			if (button_type >= 13) {
				track.setSupportBackgroundTintMode(PorterDuff.Mode.MULTIPLY);
				track.setSupportBackgroundTintList(ColorStateList.valueOf(lib3c_settings.getUsageColor()));
			}
		}
		
		// Move this in front of the track
		ll = (LinearLayout) findViewById(R.id.ll);
		ll.setBackgroundColor(Color.TRANSPARENT);
		// The labels must draw above the track button, which otherwise sits over them.
		ll.setZ(10000f);
	    track.setZ(9999f);
	    
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * Create text views to show each state
	 * @param context the current context to create the text views in
	 */
	private void createStates(Context context) {
		float textsize = 10;
		if (!isInEditMode()) {
			textsize = lib3c_settings.getFontSize();
			textsize = textsize * (float) 0.7;
		}
		// Set default padding
		final float scale = context.getResources().getDisplayMetrics().density;
		int padding = (int)(10 * scale);
		
		// We'll get length from the number of views
		ll.removeAllViews();
		final int length = states.length;
		// Views are rebuilt on every label or state-count change; state_colors must already have
		// at least states.length entries.
		state_views = new lib3c_text_view[length];
		for (int i = 0; i < length; ++i) {
			state_views[i] = new lib3c_text_view(context);
			state_views[i].setTextSize(textsize);
			state_views[i].setText(states[i]);
			state_views[i].setContentDescription(states[i]);
			state_views[i].setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			state_views[i].setPadding(padding, 0, padding, 0);
			ll.addView(state_views[i]);
		}
		int usage_color = Color.rgb(0x33, 0xb5, 0xe5);
		if (!isInEditMode())
			usage_color = lib3c_settings.getUsageColor();
		for (int i = 0; i < length; ++i) {
			// Colours left at 0, either unset or not starting with "#", fall back to the usage
			// colour, so fully transparent black cannot be chosen as a state colour.
			if (state_colors[i] == 0)
				state_colors[i] = usage_color;
		}
		requestLayout();
	}
	
	/**
	 * Update active states' color and text according to currently checked state
	 */
	private void updateActiveStates() {
		if (state_views == null)
			return;
		
		final int length = state_views.length;
		for (int i = 0; i < length; ++i) {
			if (checked == i) {
				// Shape the track to only play with the current button
				FrameLayout.LayoutParams params =
					(FrameLayout.LayoutParams) track.getLayoutParams();
				if (orientation == 1) {
					params.height = ll.getTop() * 2 + state_views[i].getHeight();
					params.setMargins(0, state_views[i].getTop(), 0, 0);
				} else {
					params.width = ll.getLeft() * 2 + state_views[i].getWidth();
					params.setMargins(state_views[i].getLeft(), 0, 0, 0);
				}
				// Before the first layout the state views have zero size, so the track is reshaped
				// again 100 ms later, and only while the view is shown, to avoid looping on a
				// hidden view.
				if (params.height == 0 || params.width == 0) {
					postDelayed(() -> {
						if (isShown()) {
							updateActiveStates();
						}
					}, 100);
				}
				
				// Set the track as the active color
				int color = state_colors[i];
				// Styles above 4 keep their own track tint, set in prepareView() or setEnabled().
				if (button_type <= 4) {
					if (isEnabled()) {
						track.setSupportBackgroundTintList(ColorStateList.valueOf(color));
					} else {
						track.setSupportBackgroundTintList(null);
					}
				}
				
				// And set the contrasted text
				if (isInEditMode() || !lib3c_settings.getLightTheme()) {
					// Picks black or white text by summed RGB against 384, half of the 0..765
					// range; the light theme uses < where the dark one uses >, so a sum of exactly
					// 384 gives white on dark and black on light.
					if (Color.red(color) + Color.green(color) + Color.blue(color) > 384)
						state_views[i].setTextColor(Color.BLACK);
					else
						state_views[i].setTextColor(Color.WHITE);
				} else {
					if (Color.red(color) + Color.green(color) + Color.blue(color) < 384)
						state_views[i].setTextColor(Color.WHITE);
					else
						state_views[i].setTextColor(Color.BLACK);
				}
				track.requestLayout();
			} else {
				// Dim the inactive text
				state_views[i].setTextColor(0x80808080);
			}
		}
	}
	
	/**
	 * Returns the current state
	 * @return the currently selected state
	 */
	public int getChecked() {
		return checked;
	}
}
