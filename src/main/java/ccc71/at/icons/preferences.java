/*
 * Settings screen for the graph drawn into a notification icon. It reads stored choices from the
 * default shared preferences and shows them in check boxes, sliders, color buttons and a
 * drop-down. Each change is written back and copied into static fields of notification. A preview
 * bitmap is redrawn from either the real notification history or random sample data whenever a
 * graph setting changes. Two alarm trigger rows are built at runtime from a notification subclass
 * loaded by name; their seek bars and sound buttons carry a tag array that later handlers read.
 * Static getters open the preferences lazily, so they also work before onCreate has run.
 */
package ccc71.at.icons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import ccc71.at.db.at_graph_data;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import lib3c.icon_pack.R;
import lib3c.ui.activities.lib3c_activity;
import lib3c.ui.dialogs.lib3c_dialog_color;
import lib3c.ui.dialogs.lib3c_dialog_color.OnColorChangedListener;
import lib3c.ui.widgets.lib3c_drop_down;
import lib3c.ui.widgets.lib3c_drop_down.OnItemSelectedListener;

public class preferences extends lib3c_activity implements
		OnCheckedChangeListener,
		OnSeekBarChangeListener,
		OnClickListener,
		OnItemSelectedListener
{
	/**
	 * Keys in the default shared preferences; the getters below pair each key with its default
	 * value.
	 */
	static final String PREFS_ENABLED = "prefsEnabled";
	static final String PREFS_COLOR = "prefsColor";
	static final String PREFS_COLOR2 = "prefsColor2";
	static final String PREFS_ICON_COLOR = "prefsIconColor";
	static final String PREFS_STROKE = "prefsStroke";
	static final String PREFS_BACK_COLOR = "prefsBackColor";
	static final String PREFS_LEGEND = "prefsLegend";
	static final String PREFS_PERSISTENT = "prefsPersistent";
	static final String PREFS_HIDE_ICON = "prefsHideIcon";
	static final String PREFS_VARIANT = "prefsVariant";
	/**
	 * Indexed by trigger number 0 or 1, the same index used for the tag arrays, the ringtone
	 * request codes and the channel ids.
	 */
	static final String[] PREFS_TRIGGER_LEVEL = {"trigger1Level", "trigger2Level"};
	static final String[] PREFS_TRIGGER_SOUND = {"trigger1Sound", "trigger2Sound"};

	/**
	 * Data the preview is drawn from: either a list of random samples or the very same list object
	 * as notification.history, and the preview code tells the two apart by reference.
	 */
	static ArrayList<at_graph_data> fake_history = new ArrayList<>();
	/**
	 * Bitmap currently shown in the preview; it is kept so that replaceDrawing can recycle it once
	 * a new one has replaced it.
	 */
	private static Bitmap bitmap = null;
	private static float density = 1.0f;
	/**
	 * Shared across all callers and filled on first use by whichever getter runs first, or by
	 * onCreate.
	 */
	public static SharedPreferences sharedPrefs = null;
	public static boolean isLight = false;
	/**
	 * True only when the launching intent carried a "light" extra, whatever its value.
	 */
	public static boolean calledFromApps = false;


	@Override
	public String getHelpURL() {
		return "https://help.example/android/?q=node/2635#main-content-area";
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);

		Intent intent = getIntent();
		if (intent != null) {
			// The "light" extra picks the light or dark theme; the theme is set before
			// setContentView inflates the layout.
			calledFromApps = intent.hasExtra("light");
			isLight = intent.getBooleanExtra("light", false);
			setTheme(isLight ? R.style.AT_Theme_Light : R.style.AT_Theme_Dark);
		}

		// On Android 8 and later, when the app's notifications are turned off, the system settings
		// page for this app is opened; setup below still runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManagerCompat nmc = NotificationManagerCompat.from(preferences.this);
			if (!nmc.areNotificationsEnabled()) {
				Log.w("at_icons", "Notifications are disabled for the app, opening...");
				Intent settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName());
				startActivity(settingsIntent);
			}
		}

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

	    setContentView(R.layout.preferences);
	
	    boolean enabled = getGraphEnabled(this);
	    boolean legend = getLegendEnabled(this);
	    boolean persistent = getPersistent(this);
	    boolean hide_icon = getHideIcon(this);
	    int stroke = getGraphStroke(this);
	    
	    lib3c_drop_down dd = findViewById(R.id.dd_variant);
	    dd.setEntries(R.array.icon_variants);
	    dd.setEntryIcons(R.array.icon_variants_icons);
	    // A drop-down with zero or one entry hides its whole row and gets no listener, so
	    // setVariant is never reached from it.
	    if (dd.getEntries().length <= 1) {
	    	// only one variant must not show
			findViewById(R.id.ll_variant).setVisibility(View.GONE);
	    }
	    else {
			dd.setOnItemSelectedListener(this);
			dd.setSelected(getVariant(this));
	    }
	    
	    ImageView icon = findViewById(R.id.icon);
	    icon.setImageResource(getVariantDefaultIcon(this));
	    
	    CheckBox cb = findViewById(R.id.cb_enable_graphics);
	    cb.setChecked(enabled);
	    cb.setOnCheckedChangeListener(this);
	    
	    cb = findViewById(R.id.cb_enable_legend);
	    cb.setChecked(legend);
	    findViewById(R.id.legend).setVisibility(legend ? View.VISIBLE : View.GONE);
	    cb.setOnCheckedChangeListener(this);
	    if (enabled)
	    	cb.setEnabled(true);

	    cb = findViewById(R.id.cb_make_persistent);
	    cb.setChecked(persistent);
	    cb.setOnCheckedChangeListener(this);
	    cb.setEnabled(true);

	    cb = findViewById(R.id.cb_hide_icon);
	    cb.setChecked(hide_icon);
	    cb.setOnCheckedChangeListener(this);
	    cb.setEnabled(true);

	    SeekBar sb = findViewById(R.id.sb_width);
	    // The width slider spans 0 to 9 times the density, and progress plus one is the stroke, so
	    // a stored stroke of 5 sets progress 4.
	    sb.setMax((int) (9 * getResources().getDisplayMetrics().density));
	    // The stroke is stored one above the progress; the default stroke of 5 gives progress 4.
	    sb.setProgress(stroke - 1);
	    sb.setOnSeekBarChangeListener(this);
	    
	    Button button = findViewById(R.id.button_choose_color);
	    button.setOnClickListener(this);
	    if (enabled)
	    	button.setEnabled(true);
	    
	    button = findViewById(R.id.button_choose_second_color);
	    button.setOnClickListener(this);
	    if (enabled)
	    	button.setEnabled(true);
	    // The second color button is shown only when notification.dual is set; otherwise it keeps
	    // its layout visibility.
	    if (notification.dual)
	    	button.setVisibility(View.VISIBLE);
	    
	    button = findViewById(R.id.button_choose_back_color);
	    button.setOnClickListener(this);
	    if (enabled)
	    	button.setEnabled(true);
	    
	    button = findViewById(R.id.button_choose_icon_color);
	    button.setOnClickListener(this);
	    icon = findViewById(R.id.icon_background);
	    icon.setColorFilter(getIconColor(this));

	    // The saved colors are pushed into notification's statics before any preview is drawn,
	    // because drawBitmap and the color dialogs read them.
	    notification.graph_color = getGraphColor(this);
	    notification.use_graph_color = notification.graph_color;
	    notification.back_color = getBackColor(this);
	    
	    // calculate design size for bitmap
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The longer screen side is the design width, and it is also the number of fake samples
        // made below.
        notification.width = Math.max(metrics.widthPixels, metrics.heightPixels);
        density = metrics.density;
        notification.strokes = stroke;
        
        // We need to collect some data with delta
        if (notification.history.size() < 64) {
        	// nothing yet (first time we use this app), so collect fake data
        	fake_history = new ArrayList<>();
        	// Seeded from the current time, so each visit shows a different random preview.
        	Random r = new Random(new Date().getTime());
        	for (int i = 0; i < notification.width; i++) {
        		at_graph_data up = new at_graph_data();
        		// With auto scale each value is 0 to 99; without it, each is shifted to -50 to 49.
        		// The draw in between is thrown away.
        		if (notification.auto_scale) {
        			up.data1 = r.nextInt(100);
        			up.data2 = r.nextInt(100);
        		}
        		else {
        			up.data1 = r.nextInt(100) - 50;
        			r.nextInt(); // to make it even 
        			up.data2 = r.nextInt(100) - 50;
        		}
        		fake_history.add(up);
        	}
        }
        else {
			// we can display real data
        	fake_history = notification.history;
        }
        
        // Show that
		if (enabled) {    	
	        // The second argument is true when fake_history is the random list rather than the
	        // real history.
	        replaceDrawing(notification.drawBitmap(fake_history, fake_history != notification.history));
	        sb.setEnabled(true);
	        button.setEnabled(true);
		}

        // set the trigger values if any
        notification noti = null;
        try {
        	Class<?> clazz;
        	try {
	        	// The notification subclass is found by name under the package: pmw_notification
	        	// first, then bmw_notification. If neither loads, the outer catch logs it and no
	        	// trigger rows are added.
	        	clazz = Class.forName(getPackageName()+".pmw_notification");
        	}
        	catch (Exception ex) {
	        	clazz = Class.forName(getPackageName()+".bmw_notification");
        	}
			// An instance is needed because getDataRange and formatData are called on an object,
			// while dual and the colors are read as statics.
			noti = (notification) clazz.getConstructor().newInstance();
			
			// do not hide second color
			button = findViewById(R.id.button_choose_second_color);
		    if (notification.dual)
		    	button.setVisibility(View.VISIBLE);
			
			// add alarm trigger levels
			int[] range = noti.getDataRange();
			// getDataRange returns {min, max}; without it no alarm rows are built.
			if (range != null) {
				addAlarmPreferences(noti, range);
			}
			else {
				Log.w("at_icons", "Notification has no range");
			}
        }
        catch (Exception ex) {
        	Log.e("at_icons", "Failed to load notification range", ex);
        }

	    RecyclerView rv = findViewById(R.id.icon_list);
	    // The icon list is built for the prefix of the stored variant, and it is rebuilt in
	    // onItemSelected when the variant changes.
	    rv.setAdapter(new IconAdapter(this, getVariantPrefix(this)));
	    
	    showHome(true);
	 }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Each box updates the matching notification static and saves its key; the graphics box also
	 * enables or disables the other graph controls and redraws or clears the preview.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == R.id.cb_hide_icon) {
	        SharedPreferences.Editor editor = sharedPrefs.edit();
	        notification.hide_icon = isChecked;
	        editor.putBoolean(PREFS_HIDE_ICON, isChecked);
	        editor.apply();
		}
		else if (id == R.id.cb_enable_legend) {
	        SharedPreferences.Editor editor = sharedPrefs.edit();
	        notification.show_legend = isChecked;
	        editor.putBoolean(PREFS_LEGEND, isChecked);
	        editor.apply();
			findViewById(R.id.legend).setVisibility(isChecked ? View.VISIBLE : View.GONE);
			// The legend row is shown or hidden together with the stored flag.
			return;
		}
		else if (id == R.id.cb_enable_graphics) {
	        notification.use_custom_view = isChecked;
			findViewById(R.id.sb_width).setEnabled(isChecked);
			findViewById(R.id.cb_enable_legend).setEnabled(isChecked);
			findViewById(R.id.button_choose_color).setEnabled(isChecked);
			findViewById(R.id.button_choose_second_color).setEnabled(isChecked);
			findViewById(R.id.button_choose_back_color).setEnabled(isChecked);
			
			Bitmap image = null;
			// Unchecking passes null, so replaceDrawing clears the preview and recycles the old
			// bitmap.
			if (isChecked)
		        image = notification.drawBitmap(fake_history, fake_history != notification.history);
	        replaceDrawing(image);
	        SharedPreferences.Editor editor = sharedPrefs.edit();
	        editor.putBoolean(PREFS_ENABLED, isChecked);
	        editor.apply();
		}
		else if (id == R.id.cb_make_persistent) {
	        SharedPreferences.Editor editor = sharedPrefs.edit();
	        notification.make_persistent = isChecked;
	        editor.putBoolean(PREFS_PERSISTENT, isChecked);
	        editor.apply();
		}
	}

	public void onItemSelected(lib3c_drop_down dd, int position) {
		// The position is saved first, because getVariantPrefix and getVariantDefaultIcon read it
		// back from the preferences.
		setVariant(position);
		Log.v("at_icons", "Showing default icon for variant " + getVariantPrefix(this) + " = " + getVariantDefaultIcon(this));
	    ImageView icon = findViewById(R.id.icon);
	    icon.setImageResource(getVariantDefaultIcon(this));
	    
	    RecyclerView rv = findViewById(R.id.icon_list);
	    rv.setAdapter(new IconAdapter(this, getVariantPrefix(this)));
	}

	/**
	 * The width slider only redraws while it is dragged; the stroke is saved in
	 * onStopTrackingTouch. Trigger sliders save on every step through updateSeekBar.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (seekBar.getId() == R.id.sb_trigger) {
			updateSeekBar(seekBar, progress);
		}
		else {
			notification.strokes = seekBar.getProgress() + 1;
	        replaceDrawing(notification.drawBitmap(fake_history, fake_history != notification.history));
		}
	 }

	/**
	 * The tag set in addAlarmSettings gives the trigger index, label and notification. Progress is
	 * an offset from the range minimum: with range {0,100}, progress 101 gives level 101, which is
	 * above the maximum and is stored and shown as disabled.
	 */
	private void updateSeekBar(SeekBar seekBar, int progress) {
		int trigger = getTrigger(seekBar);
		notification n = getNotification(seekBar);
		TextView tv = getTV(seekBar);
		int level = progress + n.getDataRange()[0];
	    setTriggerLevel(trigger, level);
		if (level > n.getDataRange()[1]) {
			tv.setText(R.string.text_disabled);
		}
		else {
			tv.setText(n.formatData(this, level));
		}
	}
	
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	/**
	 * Only here is the width slider's stroke written to the preferences.
	 */
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (seekBar.getId() == R.id.sb_trigger) {
			updateSeekBar(seekBar, seekBar.getProgress());
		}
		else {
			notification.strokes = seekBar.getProgress() + 1;
	        replaceDrawing(notification.drawBitmap(fake_history, fake_history != notification.history));
	        SharedPreferences.Editor editor = sharedPrefs.edit();
	        editor.putInt(PREFS_STROKE, notification.strokes);
	        editor.apply();
		}
	}
	
	/**
	 * The sound buttons open channel settings or a ringtone picker. The four color buttons each
	 * pick a listener, a start color and a reset color, then share the dialog code at the end. Any
	 * other view returns without doing anything.
	 */
	public void onClick(View v) {
		lib3c_dialog_color.OnColorChangedListener listener = null;
		int color = Color.TRANSPARENT;
		int def = Color.TRANSPARENT;
		
		if (v.getId() == R.id.button_sound) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Android 8+ binds sounds to notification channels: one channel per alarm level,
				// then show the notification settings of the selected channel
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        	if (nm != null) {
					// Creating a channel that already exists just updates it, so a click can
					// safely recreate both. The ids end in 0 and 1 to match the trigger index from
					// the button's tag.
					NotificationChannel channel = new NotificationChannel(
							"3C-Alert-0",
							"3C Alert Level 1",
							NotificationManager.IMPORTANCE_HIGH);
	        		channel.setDescription("3C Alert Level 1");
		            //Sets whether notifications posted to this channel should vibrate.
		            channel.setVibrationPattern(new long[]{ 0, 200, 200 });
	        		nm.createNotificationChannel(channel);

					channel = new NotificationChannel(
							"3C-Alert-1",
							"3C Alert Level 2",
							NotificationManager.IMPORTANCE_HIGH);
					channel.setDescription("3C Alert Level 2");
					channel.setVibrationPattern(new long[]{ 0, 200, 200, 200, 200 });
					nm.createNotificationChannel(channel);
				}

				// The channel settings screen for this trigger's channel is opened; if no activity
				// handles it, a toast is shown.
				Intent settingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
				settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName());
				settingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "3C-Alert-" + getTrigger(v));
				try {
					startActivity(settingsIntent);
				}
				catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Not available !?", Toast.LENGTH_SHORT).show();
				}
			}
			else {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Pick a sound to play when alarm triggers");

				// Get the previous ringtone and put it in the intent as existing
				String sound = getTriggerSound(this, getTrigger(v));
				// A stored sound is preselected in the picker; with none, the picker starts with
				// no selection (the silent choice is offered).
				if (sound != null) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(sound));
				}
				else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
				}

				// The trigger index serves as the request code, so onActivityResult knows which
				// sound key to write.
				startActivityForResult(intent, getTrigger(v));
			}
		}
		else if (v.getId() == R.id.button_choose_color) {
			listener = widget_graph_color_changed;
			// A color of 0 counts as unset, so the value falls back from the in-use color to the
			// stored graph color.
			color = notification.use_graph_color != 0 ? notification.use_graph_color : notification.graph_color;
			def = 0xff33e5b5;
		}
		else if (v.getId() == R.id.button_choose_second_color) {
			listener = widget_second_color_changed;
			color = notification.use_graph_color2 != 0 ? notification.use_graph_color2 : notification.graph_color2;
			def = 0xffe5e533;
		}
		else if (v.getId() == R.id.button_choose_icon_color) {
			listener = widget_icon_color_changed;
			// The icon color falls back to the in-use graph color and then to the stored graph
			// color.
			color = notification.icon_color != 0 ? notification.icon_color : notification.use_graph_color != 0 ? notification.use_graph_color : notification.graph_color;
			def = notification.use_graph_color;
			}
		else if (v.getId() == R.id.button_choose_back_color) {
			listener = widget_back_color_changed;
			color = notification.back_color;
			def = 0xffffffff;
		}
		else {
			return;
		}
		
		if (listener != null) {
			lib3c_dialog_color dialog = new lib3c_dialog_color(this, listener, color);
	        dialog.show();
	        // A reset value of TRANSPARENT, which is 0, means no reset button. For the icon color
	        // that happens whenever use_graph_color is 0.
	        if (def != Color.TRANSPARENT)
	        	dialog.setMiddleButton(R.string.text_reset, def);
			}
		}
		
	/**
	 * Sets both the stored and the in-use graph color, redraws, saves, and then reloads the icon
	 * color. When no icon color was saved, the icon color follows the new graph color through
	 * getIconColor's default.
	 */
	final OnColorChangedListener widget_graph_color_changed = graph_color -> {
		Log.w("at_icons", "New color= " + graph_color);
		notification.graph_color = graph_color;
		notification.use_graph_color = graph_color;
		replaceDrawing(notification.drawBitmap(fake_history, fake_history != notification.history));
		// Save the color
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(PREFS_COLOR, graph_color);
		editor.apply();
		notification.icon_color = getIconColor(preferences.this);
	};
	
	final OnColorChangedListener widget_second_color_changed = graph_color2 -> {
		Log.w("at_icons", "New color= " + graph_color2);
		notification.graph_color2 = graph_color2;
		notification.use_graph_color2 = graph_color2;
		replaceDrawing(notification.drawBitmap(fake_history, fake_history != notification.history));
		// Save the color
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(PREFS_COLOR2, graph_color2);
		editor.apply();
	};
		
	final OnColorChangedListener widget_back_color_changed = back_color -> {
		Log.w("at_icons", "New back color= " + back_color);
		notification.back_color = back_color;
		replaceDrawing(notification.drawBitmap(fake_history, fake_history != notification.history));
		// Save the color
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(PREFS_BACK_COLOR, back_color);
		editor.apply();
	};
	
	/**
	 * Only the tinted icon background changes here; the graph preview is not redrawn.
	 */
	final OnColorChangedListener widget_icon_color_changed = icon_color -> {
		Log.w("at_icons", "New icon color= " + icon_color);
		ImageView icon = findViewById(R.id.icon_background);
		icon.setColorFilter(icon_color);
		// Save the color
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(PREFS_ICON_COLOR, icon_color);
		editor.apply();
		notification.icon_color = icon_color;
	};
	
	/**
	 * The view is switched to the new bitmap before the old one is recycled, so the view never
	 * shows a recycled bitmap. A null graph clears the image but still applies the background
	 * color.
	 */
	private void replaceDrawing(Bitmap graph) {
		Bitmap old_bitmap = bitmap;
		bitmap = graph;
        ImageView image_graphic = findViewById(R.id.image_graphic);
        image_graphic.setImageBitmap(bitmap);
		image_graphic.setBackgroundColor(notification.back_color);
		if (old_bitmap != null)
			old_bitmap.recycle();
	}

	private void addAlarmPreferences(notification n, int[] range) {
		
		// clear the list first
		ViewGroup layout = findViewById(R.id.layoutExtra);
		// Removing the old rows first keeps addView's index valid: row 0 must exist before row 1
		// is inserted at index 1.
		layout.removeAllViews();

		// add the two levels
		addAlarmSettings(layout, 0, n, range);
		addAlarmSettings(layout, 1, n, range);
		
	}

	private void addAlarmSettings(ViewGroup layout, int trigger, notification n, int[] range) {

		// load the session layout
		ViewGroup ll = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_preferences, layout, false);

		// set trigger level
		int level = getTriggerLevel(this, trigger);
		SeekBar sb = ll.findViewById(R.id.sb_trigger);
		// One extra step above the range stands for "disabled": range {0,100} gives max 101. A
		// saved level of Integer.MAX_VALUE (never set) is past max, so the slider sits at its end
		// and the label reads disabled.
		sb.setMax(range[1] - range[0] + 1);
		sb.setProgress(level - range[0]);
		sb.setOnSeekBarChangeListener(this);

		// level text
		TextView tv = ll.findViewById(R.id.text_trigger);
		if (level > range[1]) {
			tv.setText(R.string.text_disabled);
		}
		else {
			tv.setText(n.formatData(this, level));
		}
		
		// use tags to remember trigger index, level text and notification
		Object tag = new Object[]{trigger, tv, n};
		sb.setTag(tag);

		// set trigger sound button
		Button button = ll.findViewById(R.id.button_sound);
		button.setTag(tag);
		button.setOnClickListener(this);

		// Before Android 8 the label tells whether a sound is stored or the alarm only vibrates;
		// from 8 on, sound is set per channel, so the label is left as laid out.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			TextView ts = ll.findViewById(R.id.text_sound);
			if (getTriggerSound(this, trigger) == null) {
				ts.setText(R.string.text_vibrate);
			} else {
				ts.setText(R.string.text_play_sound);
			}
		}

		// add the layout for this level
		layout.addView(ll, trigger);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only OK results are handled: the picked URI is saved for the trigger given by
		 // requestCode, and a silent pick saves null. Other results go to the superclass.
		 if (resultCode == RESULT_OK) {
			 Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			 if (uri != null) {
				 setTriggerSound(requestCode, uri.toString());
			 }
			 else {
				 setTriggerSound(requestCode, null);
			 }
		 }
		 else {
			 super.onActivityResult(requestCode, resultCode, data);
		 }
	}
	
	/**
	 * These three read the tag array set in addAlarmSettings; views without that tag cannot be
	 * passed in.
	 */
	private notification getNotification(View seekBar) {
		Object tag = seekBar.getTag();
		return (notification) ((Object[]) tag)[2];
	}

	private int getTrigger(View seekBar) {
		Object tag = seekBar.getTag();
		return (int) ((Object[]) tag)[0];
	}

	private TextView getTV(View seekBar) {
		Object tag = seekBar.getTag();
		return (TextView) ((Object[]) tag)[1];
	}

	/**
	 * Each getter opens the default preferences if they are not open yet, then returns the stored
	 * value or its default.
	 */
	static boolean getGraphEnabled(Context context) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(PREFS_ENABLED, false);
	}

	static boolean getLegendEnabled(Context context) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(PREFS_LEGEND, false);
	}
	
	static boolean getHideIcon(Context context) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(PREFS_HIDE_ICON, false);
	}
	
	static boolean getPersistent(Context context) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean(PREFS_PERSISTENT, false);
	}
	
	static int getGraphStroke(Context context) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default stroke of 5 matches slider progress 4 in onCreate.
		return sharedPrefs.getInt(PREFS_STROKE, 5);
	}
	
	static int getBackColor(Context context) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getInt(PREFS_BACK_COLOR, Color.TRANSPARENT);
	}
	
	
	public static int getVariant(Context context) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getInt(PREFS_VARIANT, 0);
	}

	public static String getVariantPrefix(Context context) {
		String[] prefixes = context.getResources().getStringArray(R.array.icon_variants_prefixes);
		// The stored variant is used as the array index, so it must be below the number of
		// prefixes.
		return prefixes[getVariant(context)];
	}
	
	public static int getVariantDefaultIcon(Context context) {
		TypedArray all = context.getResources().obtainTypedArray(R.array.icon_variants_icons);
		// Gives 0 when the entry at the variant index is not a resource; the TypedArray is
		// released after reading.
		int id = all.getResourceId(getVariant(context), 0);
		all.recycle();
		return id;
	}
	
	/**
	 * Unlike the getters, this does not open the preferences; it relies on sharedPrefs having been
	 * set already, as onCreate does.
	 */
	static void setVariant(int variant) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(PREFS_VARIANT, variant);
		editor.apply();
	}
	
	static int getIconColor(Context context) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults chain: no icon color falls back to the saved graph color, and that falls back
		// to notification.graph_color.
		return sharedPrefs.getInt(PREFS_ICON_COLOR, getGraphColor(context));
	}

	static int getGraphColor(Context context) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getInt(PREFS_COLOR, notification.graph_color);
	}
	
	static int getGraphColor2(Context context) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getInt(PREFS_COLOR2, notification.graph_color2);
	}
	
	public static int getTriggerLevel(Context context, int trigger) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Integer.MAX_VALUE as the default is always above any range maximum, so an unset trigger
		// reads as disabled.
		return sharedPrefs.getInt(PREFS_TRIGGER_LEVEL[trigger], Integer.MAX_VALUE);
	}

	public static String getTriggerSound(Context context, int trigger) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// null means no sound was chosen; before Android 8 the row then shows the vibrate label.
		return sharedPrefs.getString(PREFS_TRIGGER_SOUND[trigger], null);
	}

	protected void setTriggerLevel(int trigger, int level) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(PREFS_TRIGGER_LEVEL[trigger], level);
		editor.apply();
	}

	protected void setTriggerSound(int trigger, String sound) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(PREFS_TRIGGER_SOUND[trigger], sound);
		editor.apply();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow enabled by showHome(true) closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
