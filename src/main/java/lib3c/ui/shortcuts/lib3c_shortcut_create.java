/*
 * An Activity that shows a grouped list of shortcuts and hands the chosen one back to its caller
 * as a launcher-shortcut result. onCreate reads the intent flags and shows a loading view. A
 * background task then loads the shortcut set and the icon color, and onPostExecute builds the
 * list plus an optional row with a style drop-down and a color badge. A tap reaches
 * onShortcutClick, which either waits for a result in onActivityResult or builds the result Intent
 * with icon extras and finishes. The drop-down and the color dialog change icon_theming and
 * icon_color_theme and rebuild the adapter, and onDestroy saves the color.
 */
package lib3c.ui.shortcuts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

import lib3c.os.lib3c_task;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.adapters.lib3c_nav_bar_adapter;
import lib3c.ui.dialogs.lib3c_dialog_color;
import lib3c.ui.utils.lib3c_drawables;
import lib3c.ui.utils.lib3c_hue_drawables;
import lib3c.ui.utils.lib3c_shortcut;
import lib3c.ui.utils.lib3c_store;
import lib3c.ui.utils.lib3c_ui_utils;
import lib3c.ui.widgets.lib3c_drop_down;
import lib3c.ui.widgets.lib3c_expandable_list_view;

/** 
 * This class manages creation of a shortcut from the user point of view
 */
public class lib3c_shortcut_create extends Activity implements lib3c_drop_down.OnItemSelectedListener, View.OnClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
	/**
	 * Key for the shortcut id: it is read from the starting intent as the entry to preselect, and
	 * onShortcutClick writes it into its result intent and into the pinned shortcut's extras.
	 */
	public static final String EXTRA_SHORTCUT_ID = "ccc71.shortcut.ID";
	public static final String EXTRA_SHORTCUT_TITLE = "title";
	public static final String EXTRA_SHORTCUT_NO_INPUT = "no.input";
	public static final String EXTRA_SHORTCUT_DATA = "data";
	public static final String EXTRA_NO_THEMING = "no.theming";
	public static final String EXTRA_ALLOW_EXTERNAL = "allow.external";
	/**
	 * Action that sets notification_icon, which turns icon theming off in onCreate.
	 */
	public static final String ACTION_GET_NOTIF_SHORTCUT = "ccc71.at.get.notif.shortcut";
	
	private boolean no_input = false;
	private boolean allow_icon_theming = true;
	private boolean allow_external = false;
	private boolean notification_icon = false;
	
	private ExpandableListView shortcut_list;
	private lib3c_shortcut selected;
	/**
	 * Comes from EXTRA_SHORTCUT_ID, or -1 when there is no intent or no extra; every adapter built
	 * here receives it.
	 */
	private int selectedId;
	/**
	 * Tint color for icon modes 3 and 4. It is also part of the ShortcutInfo id and is saved in
	 * onDestroy.
	 */
	private int icon_color_theme;
	/**
	 * Icon style chosen by onShortcutClick's switch: 0 dark flat, 1 light flat, 3 tinted flat, 4
	 * hue-tinted, and any other value the plain img. It takes the drop-down position as is.
	 */
	private int icon_theming;
	private AppCompatImageView iv;
	
	/**
	 * Counts only entries that pass the no_input filter and returns that count at the match, or 0
	 * when nothing matches, including id -1. Example: ids [5 needs input, 7, 9] with no_input true
	 * and id 9: 5 is skipped, 7 makes ret 1, and 9 returns 1.
	 */
	private int getShortcutIndex(lib3c_shortcut[] shortcuts, int id) {
		int ret = 0;
		int skipped = 0;
		for (lib3c_shortcut shortcut : shortcuts) {
			if (no_input && ((shortcut.required & lib3c_shortcut.REQUIRES_INPUT) != 0)) {
				skipped ++;
				continue;
			}
			if (shortcut.id == id)
				return ret;
			ret ++;
		}
		return 0;
	}
	
	@Override
	protected void attachBaseContext(Context baseContext) {
		// The context is wrapped with the chosen locale before super, so resources resolve in that
		// locale from the start.
		super.attachBaseContext(lib3c_ui_utils.setLocale(baseContext));
		lib3c_ui_utils.updateLocaleFix(this);
		lib3c_store.installSplit(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String action = getIntent().getAction();
		super.onCreate(savedInstanceState);
		
		if (ACTION_GET_NOTIF_SHORTCUT.equals(action))
			notification_icon = true;
		// Theming is allowed only for non-notification requests, and EXTRA_NO_THEMING can turn it
		// off as well.
		allow_icon_theming = ! notification_icon;

		Intent intent = getIntent();
		if (intent != null) {
			no_input = intent.getBooleanExtra(EXTRA_SHORTCUT_NO_INPUT, false);
			if (intent.getBooleanExtra(EXTRA_NO_THEMING, false))
				allow_icon_theming = false;
			allow_external = intent.getBooleanExtra(EXTRA_ALLOW_EXTERNAL, false);
		}
		Log.d("3c.ui", "Create shortcut " + no_input + " / " + allow_external + " / " + allow_icon_theming + " / " + notification_icon);
		
		// The style is set before setContentView so the loading layout already uses the dialog
		// theme.
		setTheme(lib3c_ui_utils.getDialogStyle());
		setContentView(R.layout.at_loading);
        TextView progress_indicator = findViewById(R.id.progress_indicator_text);
        progress_indicator.setText(R.string.text_loading);
		
		// doInBackground prepares the shortcut data and reads preferences, then onPostExecute
		// builds the views from available_shortcuts and icon_color_theme.
		new lib3c_task<Void, Void, Void>() {
			lib3c_shortcut[] available_shortcuts;
			@Override
			protected Void doInBackground(Void... arg0) {
				lib3c_ui_utils.initShortcuts(lib3c_shortcut_create.this);
				available_shortcuts = allow_external ? getAvailableShortcuts() : getInternalShortcuts() ;
				
				/* Use general usage color if no theming is allowed */
				if (allow_icon_theming) { 
					// Uses the color saved by onDestroy in an earlier session, or the usage color
					// when none was saved.
					icon_color_theme = lib3c_settings.getUIPrefs("shortcut.icon.theme", lib3c_settings.getUsageColor());
				}
				else {
					icon_color_theme = lib3c_settings.getUsageColor();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Context ctx = getApplicationContext();
				
				LinearLayout ll = new LinearLayout(lib3c_shortcut_create.this);
				ll.setOrientation(LinearLayout.VERTICAL);
				
				// Add the shortcut list
				shortcut_list = new lib3c_expandable_list_view(lib3c_shortcut_create.this);
				// With theming, the list gets weight 1 so it fills the space above the drop-down
				// row. Without theming it keeps default layout params.
				if (allow_icon_theming)
					ll.addView(shortcut_list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				else
					ll.addView(shortcut_list);

				LinearLayout llx = new LinearLayout(lib3c_shortcut_create.this);
				llx.setOrientation(LinearLayout.HORIZONTAL);
				ll.addView(llx);
				
				if (allow_icon_theming) {
					// Add the drop down for theming
					lib3c_drop_down dd = new lib3c_drop_down(lib3c_shortcut_create.this);
					if (notification_icon)
						dd.setEntries(R.array.notif_shortcut_theme_entries);
					else
						dd.setEntries(R.array.shortcut_theme_entries);
					// Default icon theme
					icon_theming = 2;
					dd.setSelected(icon_theming);
					dd.setOnItemSelectedListener(lib3c_shortcut_create.this);
					llx.addView(dd, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				
					// Add the color badge
					iv = new AppCompatImageView(lib3c_shortcut_create.this);
					iv.setImageDrawable(lib3c_drawables.getTintDrawable(ctx, lib3c_settings.getLightTheme() ? R.drawable.ic_action_edit_light : R.drawable.ic_action_edit, icon_color_theme));
					// The badge stays hidden until onItemSelected picks a tinted mode, 3 or
					// higher.
					iv.setVisibility(View.GONE);
					iv.setOnClickListener(lib3c_shortcut_create.this);
					llx.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				} else {
					// With no drop-down the mode is fixed: the material theme picks flat 1 or 0 by
					// light theme. Otherwise a notification request or no icon color theme picks
					// 2, and anything else picks the hue-tinted 4.
					if (lib3c_settings.getMaterialTheme())
						icon_theming = lib3c_settings.getLightTheme() ? 1 : 0;
					else {
						if ((notification_icon) || (!lib3c_settings.getIconColorTheme()))
							icon_theming = 2;
						else
							icon_theming = 4;
					}
				}
				
				int title = -1;
				if (intent != null)
					title = intent.getIntExtra(EXTRA_SHORTCUT_TITLE, -1);
				// A title resource is used only when it is positive; the default -1 falls back to
				// the generic title.
				if (title > 0)
					lib3c_shortcut_create.this.setTitle(title);
				else
					lib3c_shortcut_create.this.setTitle(R.string.text_select_shortcut);
				
				selectedId = intent == null ? -1 : intent.getIntExtra(EXTRA_SHORTCUT_ID, -1);
				lib3c_nav_bar_adapter expandableListAdapter = new lib3c_nav_bar_adapter(lib3c_shortcut_create.this, available_shortcuts,
																						selectedId, !no_input, true, false,
																						icon_theming, icon_color_theme);
				shortcut_list.setAdapter(expandableListAdapter);
				int ctg_count = expandableListAdapter.getGroupCount();
				// Each group is expanded so its children are visible without a tap.
				for (int i = 0; i < ctg_count; i++) {
		            shortcut_list.expandGroup(i);
		        }

				setContentView(ll);
				// The index is taken from the same no_input filter over the flat array; it is 0
				// when selectedId is -1 or not found.
				int pos = getShortcutIndex(available_shortcuts, selectedId);
				Log.d("3c.ui", "Trying to show shortcut index " + pos);
				shortcut_list.setSelection(pos);
				shortcut_list.smoothScrollToPosition(pos);
				shortcut_list.setOnGroupClickListener(lib3c_shortcut_create.this);
				shortcut_list.setOnChildClickListener(lib3c_shortcut_create.this);
				
				ll.getViewTreeObserver().addOnGlobalLayoutListener(() -> shortcut_list.requestLayout());
			}
		}.executeUI();
	}
	
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    	// Returns true to consume the tap when the child is a shortcut, and false otherwise.
    	Log.d("3c.ui", "Shortcut child clicked " + v.getTag() + " @ position " + groupPosition + " from view " + parent);
    	lib3c_nav_bar_adapter ela = (lib3c_nav_bar_adapter) parent.getExpandableListAdapter();
    	final lib3c_shortcut selected = (lib3c_shortcut) ela.getChild(groupPosition, childPosition);
    	if (selected != null) {
    		onShortcutClick(selected);
    		return true;
    	}
    	return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
    	Log.d("3c.ui", "Shortcut group clicked " + v.getTag() + " @ position " + groupPosition + " from view " + parent);
    	lib3c_nav_bar_adapter ela = (lib3c_nav_bar_adapter) parent.getExpandableListAdapter();
    	// A group can itself be a shortcut. When getGroup gives null, false lets the list handle
    	// the tap by expanding or collapsing.
    	final lib3c_shortcut selected = (lib3c_shortcut) ela.getGroup(groupPosition);
    	if (selected != null) {
    		onShortcutClick(selected);
    		return true;
    	}
    	return false;
    }
    
	public void onShortcutClick(lib3c_shortcut selected) {
		final lib3c_shortcut shortcut = selected;
		Intent intent;
		Context ctx;

		// Kept so onActivityResult can pass it to getIntentForResult.
		this.selected = selected;
		// When this returns true, a second activity gathers the shortcut data. onActivityResult
		// then sets the result and finishes.
		if (lib3c_ui_utils.getShortcuts().startActivityForResult(this, shortcut))
			// don't finish(), get back the results first
			return;

		// An id of -1 gives no result and leaves the activity open.
		if (shortcut.id == -1)
			return;
		
		ctx = getApplicationContext();
		intent = new Intent();
		Intent launch_intent = lib3c_ui_utils.getIntentForShortcut(ctx, shortcut);

		// Legacy shortcut extras go on the plain intent first, for the pre-O path or when no
		// ShortcutManager is available.
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch_intent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut.name);
		intent.putExtra(lib3c_shortcut_create.EXTRA_SHORTCUT_ID, shortcut.id);

		// On API 26 and later an Icon is built with the same mode-to-image mapping as the fallback
		// switch below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Icon icon;
			switch(icon_theming) {
				case 1:
					Log.i("3c.ui", "Using default light flat icon (N_MR1)");
					icon = Icon.createWithResource(ctx, shortcut.img_light);
					break;
				case 0:
					Log.i("3c.ui", "Using default dark flat icon (N_MR1)");
					icon = Icon.createWithResource(ctx, shortcut.img_dark);
					break;
				case 3:
					Log.i("3c.ui", "Using tinted flat icon (N_MR1)");
					Bitmap bm = lib3c_drawables.getTintDrawableBitmap(ctx, shortcut.img_dark, icon_color_theme);
					icon = Icon.createWithBitmap(bm);
					break;
				default:
					/* Force default, makes things cleaner */
					Log.i("3c.ui", "Using default icon (auto-adaptative, except no color!) (N_MR1)");
					icon = Icon.createWithResource(ctx, shortcut.img);
					break;
				case 4:
					Log.i("3c.ui", "Using default tinted icon (N_MR1)");
					icon = Icon.createWithBitmap(lib3c_hue_drawables.getHueDrawableBitmap(ctx, shortcut.img, icon_color_theme));
					break;
			}

			PersistableBundle extras = new PersistableBundle();
			extras.putInt(lib3c_shortcut_create.EXTRA_SHORTCUT_ID, shortcut.id);
			
			ShortcutInfo shortcutInfo = null;
			// The id joins name, mode and color, so one shortcut styled two ways gets two ids.
			// Example: name "Clear", mode 3, color 0xFF00FF00 gives "Clear_3_-16711936".
			shortcutInfo = new ShortcutInfo.Builder(ctx, shortcut.name + "_" + icon_theming + "_" + icon_color_theme)
												.setExtras(extras)
												.setIntent(launch_intent)
												.setIcon(icon)
												.setShortLabel(shortcut.name)
												.build();

			ShortcutManager sm = getSystemService(ShortcutManager.class);
			if (sm != null) {
					// The system result intent replaces the plain one, and the legacy extras are
					// added again so both forms carry them.
					intent = sm.createShortcutResultIntent(shortcutInfo);
					intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch_intent);
					intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut.name);
					intent.putExtra(lib3c_shortcut_create.EXTRA_SHORTCUT_ID, shortcut.id);
			}
		}

		/* Fallback if shortcut result intent isn't used */
		switch(icon_theming) {
			case 1:
				Log.i("3c.ui", "Using default light flat icon");
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ctx, shortcut.img_light));
				break;
			case 0:
				Log.i("3c.ui", "Using default dark flat icon");
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ctx, shortcut.img_dark));
				break;
			case 3:
				Log.i("3c.ui", "Using tinted flat icon");
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, lib3c_drawables.getTintDrawable(ctx, shortcut.img_dark, icon_color_theme).getBitmap());
				break;
			default:
				/* Force default, makes things cleaner */
				Log.i("3c.ui", "Using default icon (auto-adaptative, except no color!)");
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, shortcut.img));
				break;
			case 4:
				Log.i("3c.ui", "Using default tinted icon");
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, lib3c_hue_drawables.getHueDrawableBitmap(ctx, shortcut.img, icon_color_theme));
				break;
		}
	
		Log.i("3c.ui", "Set activity results " + intent);
		// The result is the ShortcutManager intent on API 26+ when the manager exists, otherwise
		// the plain intent. Both carry the icon extras from the switch above.
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Saved only when theming was shown, since only then can the color change. A color equal
		// to the usage color is removed, so later defaults follow the usage color.
		if (allow_icon_theming) {
			/* Remember the last icon color, unless it is the general usage color */
			if (icon_color_theme != lib3c_settings.getUsageColor())
				lib3c_settings.setUIPrefs("shortcut.icon.theme", icon_color_theme);
			else
				lib3c_settings.removeUIPrefs("shortcut.icon.theme");
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("3c.ui", "Received shortcut data " + requestCode + " / " + resultCode + " intent " + data);
		final Context ctx = getApplicationContext();
		// A canceled or empty result leaves the activity open so another shortcut can be picked.
		if ((resultCode != RESULT_CANCELED) && (data != null)) {
			setResult(RESULT_OK, lib3c_ui_utils.getShortcuts().getIntentForResult(ctx, selected, requestCode, data, icon_theming, icon_color_theme));
			finish();
		}
	}
	
	/**
	 * Returns the shared array itself, with external entries included.
	 */
	private lib3c_shortcut[] getAvailableShortcuts() {
		return lib3c_ui_utils.all_shortcuts;
	}
	
	/**
	 * Keeps entries with no package_activity; the result is an empty array when none qualify.
	 */
	private lib3c_shortcut[] getInternalShortcuts() {
		ArrayList<lib3c_shortcut> short_list = new ArrayList<>();
		for (lib3c_shortcut shortcut : lib3c_ui_utils.all_shortcuts) {
			if (shortcut.package_activity == null)
				short_list.add(shortcut);
		}
		return short_list.toArray(new lib3c_shortcut[0]);
	}
	
	

	@Override
	public void onItemSelected(lib3c_drop_down v, int position) {
		// The drop-down position is used as the mode directly, so the entry order in the arrays
		// must match the cases in onShortcutClick.
		icon_theming = position;
		if (icon_theming >= 3)
			iv.setVisibility(View.VISIBLE);
		else
			iv.setVisibility(View.GONE);
		// Force redraw
		lib3c_nav_bar_adapter expandableListAdapter = new lib3c_nav_bar_adapter(lib3c_shortcut_create.this,
																					allow_external ? getAvailableShortcuts() : getInternalShortcuts(),
																					selectedId, !no_input, true, false,
																					icon_theming, icon_color_theme);
		shortcut_list.setAdapter(expandableListAdapter);
		int ctg_count = expandableListAdapter.getHeaders().length;
		for (int i = 0; i < ctg_count; i++) {
            shortcut_list.expandGroup(i);
        }

	}

	@Override
	public void onClick(View v) {
		// The only view with this listener is the color badge. The dialog callback stores the
		// color, re-tints the badge and rebuilds the list with the new tint.
		lib3c_dialog_color dlg = new lib3c_dialog_color(lib3c_shortcut_create.this, color -> {
				icon_color_theme = color;
				iv.setImageDrawable(lib3c_drawables.getTintDrawable(lib3c_shortcut_create.this, lib3c_settings.getLightTheme() ? R.drawable.ic_action_edit_light : R.drawable.ic_action_edit, icon_color_theme));
				// Force redraw
				lib3c_nav_bar_adapter expandableListAdapter = new lib3c_nav_bar_adapter(lib3c_shortcut_create.this,
																							allow_external ? getAvailableShortcuts() : getInternalShortcuts(),
																							selectedId, !no_input, true, false,
																							icon_theming, icon_color_theme);
				shortcut_list.setAdapter(expandableListAdapter);
				shortcut_list.setOnChildClickListener(lib3c_shortcut_create.this);
				int ctg_count = expandableListAdapter.getHeaders().length;
				for (int i = 0; i < ctg_count; i++) {
		            shortcut_list.expandGroup(i);
		        }
		}, icon_color_theme);
		dlg.show();
		// The middle button offers the general usage color.
		dlg.setMiddleButton(R.string.prefs_screen_theme, lib3c_settings.getUsageColor());
	}
}
