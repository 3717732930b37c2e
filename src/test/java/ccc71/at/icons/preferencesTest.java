/*
 * Robolectric tests of the preferences activity, started as the launcher starts it. Each test
 * builds a fresh screen through start, clicks or moves its controls, and then checks the default
 * shared preferences, the static fields of notification that mirror them, and the views that
 * depend on them. The tests cover the initial enabled states, the jump to the app's notification
 * settings when notifications are off, the icon variant drop-down and icon grid, the graph,
 * legend, persistence and icon-hiding options, the three colour pickers, and the per-channel alarm
 * rows.
 */
package ccc71.at.icons;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ccc71.at.lib3c_icon_pack_application;
import lib3c.icon_pack.R;
import lib3c.lib3c_2;
import lib3c.ui.widgets.lib3c_drop_down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class preferencesTest {

	/**
	 * Builds the activity with a MAIN/LAUNCHER intent and runs setup, which takes it through
	 * create, start, resume and visible, so its views exist before a test touches them.
	 */
	private preferences start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), preferences.class.getName());
		return Robolectric.buildActivity(preferences.class, launcher).setup().get();
	}

	/**
	 * The application's default shared preferences, the store that the screen's controls write to
	 * in these tests.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void launcherStartsThroughTheApplicationAndShowsItsControls() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof lib3c_icon_pack_application);
		preferences screen = start();
		assertEquals(app, lib3c_2.getAppContext());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("lib3c.os.lib3c_android"));
		assertNotNull(screen.getSupportActionBar());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_variant).getVisibility());
		assertNotNull(((ImageView) screen.findViewById(R.id.icon)).getDrawable());
		for (int id : new int[]{R.id.cb_enable_graphics, R.id.cb_make_persistent, R.id.cb_hide_icon, R.id.button_choose_icon_color})
			assertTrue(screen.findViewById(id).isEnabled());
		// graph controls wait for the graph, and the alarm rows come from the receiver's range
		assertFalse(screen.findViewById(R.id.cb_enable_legend).isEnabled() || screen.findViewById(R.id.button_choose_color).isEnabled());
		// Two rows, one for each alert channel that the alarm test below opens.
		assertEquals(2, ((ViewGroup) screen.findViewById(R.id.layoutExtra)).getChildCount());
	}

	@Test
	public void launcherOpensTheNotificationSettingsWhenNotificationsAreOff() {
		Application app = RuntimeEnvironment.getApplication();
		// Notifications are switched off in the shadow manager before the screen starts, so the
		// start itself triggers the settings intent; the icon list is still built.
		shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		preferences screen = start();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
		assertEquals(app.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		assertNotNull(screen.findViewById(R.id.icon_list));
	}

	@Test
	public void variantDropDownStoresTheChoiceAndShowsItsIcons() {
		preferences screen = start();
		lib3c_drop_down dd = screen.findViewById(R.id.dd_variant);
		// Two variants are offered; the popup's item 1 is the second one, whose icon prefix is
		// dot.
		assertEquals(2, dd.getEntries().length);
		dd.performClick();
		// The drop-down shows its entries in a PopupWindow whose first child is the ListView, so
		// performItemClick at position 1 acts as a tap on the second entry.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
		list.performItemClick(null, 1, 1);
		assertEquals(1, prefs().getInt("prefsVariant", 0));
		assertEquals("dot", preferences.getVariantPrefix(screen));
		// The preview switches to the 100% icon of the chosen variant.
		assertEquals(R.drawable.dot_level100, shadowOf(((ImageView) screen.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		RecyclerView rv = screen.findViewById(R.id.icon_list);
		// Measuring and laying out the list by hand makes it create its child views now, so
		// getChildAt(0) is the first cell.
		rv.measure(0, 0);
		rv.layout(0, 0, 1000, 1000);
		ImageView first = (ImageView) rv.getChildAt(0);
		assertEquals(ccc71.ip.R.drawable.dot_level0, shadowOf(first.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void iconListShowsEveryTenthIconOfTheVariant() {
		preferences screen = start();
		RecyclerView rv = screen.findViewById(R.id.icon_list);
		// app:layoutManager is read through the given androidx.recyclerview R ids
		assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);
		// 101 plain + 101 charging icons in that order, every 10th: plain 0..100, then charging 9..89
		assertEquals(20, rv.getAdapter().getItemCount());
		rv.measure(0, 0);
		rv.layout(0, 0, 1000, 1000);
		// Child 1 is the second plain cell, level 10; child 11 is the first charging cell, level
		// 9.
		assertEquals(ccc71.ip.R.drawable.bar_level10, shadowOf(((ImageView) rv.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(ccc71.ip.R.drawable.bar_levelc9, shadowOf(((ImageView) rv.getChildAt(11)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Native graphics give the preview bitmap real drawn pixels, which getPixel reads below.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void graphOptionsAreStoredAndApplied() {
		preferences screen = start();
		CheckBox graph = screen.findViewById(R.id.cb_enable_graphics);
		graph.performClick();
		assertTrue(prefs().getBoolean("prefsEnabled", false));
		// One click both stores prefsEnabled and sets the static use_custom_view.
		assertTrue(notification.use_custom_view);
		ImageView preview = screen.findViewById(R.id.image_graphic);
		android.graphics.Bitmap drawing = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		assertEquals(notification.GRAPH_HEIGHT, drawing.getHeight());
		// the fake history is drawn in the stored graph colour, not in transparent
		int drawn = 0;
		// Samples every 4th column one row above the bottom edge and counts the pixels that equal
		// graph_color exactly; one match is enough.
		for (int x = 0; x < drawing.getWidth(); x += 4)
			if (drawing.getPixel(x, notification.GRAPH_HEIGHT - 2) == notification.graph_color)
				drawn++;
		assertTrue(drawn > 0);
		assertTrue(screen.findViewById(R.id.sb_width).isEnabled() && screen.findViewById(R.id.cb_enable_legend).isEnabled());

		screen.findViewById(R.id.cb_enable_legend).performClick();
		assertTrue(prefs().getBoolean("prefsLegend", false));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.legend).getVisibility());
		screen.findViewById(R.id.cb_make_persistent).performClick();
		assertTrue(prefs().getBoolean("prefsPersistent", false) && notification.make_persistent);
		screen.findViewById(R.id.cb_hide_icon).performClick();
		assertTrue(prefs().getBoolean("prefsHideIcon", false) && notification.hide_icon);

		SeekBar width = screen.findViewById(R.id.sb_width);
		// Progress 2 maps to stroke 3 at once in notification.strokes, but prefsStroke keeps its
		// old value until the bar is released, which the direct onStopTrackingTouch call
		// reproduces.
		width.setProgress(2);
		assertEquals(3, notification.strokes);
		// 5 is the getInt fallback, so this holds both when nothing is stored and when 5 is.
		assertEquals(5, prefs().getInt("prefsStroke", 5));
		screen.onStopTrackingTouch(width);
		assertEquals(3, prefs().getInt("prefsStroke", 5));

		// Turning the graph off again disables the controls that depend on it.
		graph.performClick();
		assertFalse(prefs().getBoolean("prefsEnabled", true));
		assertFalse(screen.findViewById(R.id.sb_width).isEnabled() || screen.findViewById(R.id.button_choose_back_color).isEnabled());
	}

	@Test
	public void colourButtonsOpenThePickerAndStoreItsColour() {
		preferences screen = start();
		screen.findViewById(R.id.cb_enable_graphics).performClick();
		// The graph colour button works only because the graph checkbox was clicked just before.
		screen.findViewById(R.id.button_choose_color).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		// the middle button resets to the default graph colour
		Button reset = picker.findViewById(lib3c.ui.R.id.button_middle);
		assertEquals(View.VISIBLE, reset.getVisibility());
		reset.performClick();
		assertEquals(0xff33e5b5, prefs().getInt("prefsColor", 0));
		assertEquals(0xff33e5b5, notification.use_graph_color);

		screen.findViewById(R.id.button_choose_back_color).performClick();
		picker = ShadowDialog.getLatestDialog();
		picker.findViewById(lib3c.ui.R.id.button_middle).performClick();
		// On the background picker the middle button resets to opaque white.
		assertEquals(0xffffffff, prefs().getInt("prefsBackColor", 0));

		screen.findViewById(R.id.button_choose_icon_color).performClick();
		picker = ShadowDialog.getLatestDialog();
		// OK without changing the colour stores the current icon_color and closes the dialog.
		picker.findViewById(lib3c.ui.R.id.button_ok).performClick();
		assertEquals(notification.icon_color, prefs().getInt("prefsIconColor", 0));
		assertFalse(picker.isShowing());
	}

	@Test
	public void alarmRowsFollowTheirSeekBarsAndOpenTheChannelSettings() {
		preferences screen = start();
		ViewGroup rows = screen.findViewById(R.id.layoutExtra);
		ViewGroup first = (ViewGroup) rows.getChildAt(0);
		SeekBar sb = first.findViewById(R.id.sb_trigger);
		TextView level = first.findViewById(R.id.text_trigger);
		// Range 0 to 101: 101 is one past the last percentage and means disabled, as the text
		// shows below.
		assertEquals(101, sb.getMax());
		assertEquals(screen.getString(R.string.text_disabled), level.getText().toString());
		sb.setProgress(55);
		assertEquals("55%", level.getText().toString());
		// This bar stores its level as soon as the progress changes, without a release, unlike the
		// stroke width bar.
		assertEquals(55, preferences.getTriggerLevel(screen, 0));
		sb.setProgress(101);
		assertEquals(screen.getString(R.string.text_disabled), level.getText().toString());

		((ViewGroup) rows.getChildAt(1)).findViewById(R.id.button_sound).performClick();
		// Row 1 belongs to alert channel 1: its sound button opens the system settings for that
		// channel id.
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
		assertEquals("3C-Alert-1", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));

		// a sound picked below API 26 comes back as the picker's result
		Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7"));
		// Request code 1 matches getTriggerSound(screen, 1): the result stores the picked URI as
		// row 1's sound.
		screen.onActivityResult(1, android.app.Activity.RESULT_OK, picked);
		assertEquals("content://media/internal/audio/media/7", preferences.getTriggerSound(screen, 1));
	}
}
