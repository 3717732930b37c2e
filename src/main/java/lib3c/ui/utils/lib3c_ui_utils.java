package lib3c.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Locale;

import lib3c.ads.lib3c_ads;
import lib3c.inapps.lib3c_inapp;
import lib3c.lib3c_2;
import lib3c.lib3c_callback_data;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.lib3c_ui_toasts;

/**
 * Static UI helpers shared by every screen: theme styles, locale, view theming (fonts, buttons,
 * flat icons), URLs, in-app feedback and the shortcut list.
 */
public class lib3c_ui_utils {
	private static final String TAG = "3c.ui.utils";

	/**
	 * Widget id the current screen was opened for (extra "ccc71.at.current_widget_id"), -1 when none.
	 */
	public static int current_widget_id = -1;

	/**
	 * Button backgrounds picked by the "main buttons" setting: value n uses entry n-1, 0 means
	 * transparent. Odd values are dark, even ones light; 13 and 14 are neutral and tinted with the
	 * usage colour (14 also colours the dialog button text).
	 */
	public static final int[] button_backgrounds = new int[] {
			R.drawable.button_background_grey_dark, R.drawable.button_background_grey_light,
			R.drawable.button_background_blue_dark, R.drawable.button_background_blue_light,
			R.drawable.button_background_green_dark, R.drawable.button_background_green_light,
			R.drawable.button_background_red_dark, R.drawable.button_background_red_light,
			R.drawable.button_background_orange_dark, R.drawable.button_background_orange_light,
			R.drawable.button_background_purple_dark, R.drawable.button_background_purple_light,
			R.drawable.button_background_tinted_dark, R.drawable.button_background_tinted_light,
	};

	/**
	 * Usage colour that goes with each button background (same 1-based index); 0 keeps the
	 * current usage colour.
	 */
	public static final int[] usage_bar_colors = new int[] {
			0, 0,
			0xFF0069FF, 0xFF33B5E5,
			0xFF2DAD00, 0xFF00FF00,
			0xFFCC0000, 0xFFFF4444,
			0xFFFF8800, 0xFFFFBB33,
			0xFF9933CC, 0xFFAA66CC,
			0, 0,
	};

	/**
	 * All shortcuts of the app, filled by initShortcuts(); never null.
	 */
	public static lib3c_shortcut[] all_shortcuts = new lib3c_shortcut[0];

	/**
	 * Set by the first initAll; later screens only record the app context.
	 */
	private static boolean initialized = false;
	/**
	 * A failed load leaves ui_settings null, so getUISettings tries the class again on its next
	 * call.
	 */
	private static ilib3c_ui_settings ui_settings = null;
	/**
	 * Unlike ui_settings, a failed load stores the default list, so the class is looked up only
	 * once.
	 */
	private static ilib3c_shortcuts shortcuts = null;

	// Theme styles

	public static int getActivityStyle() {
		return lib3c_settings.getLightTheme() ? R.style.lib3c_ui_theme_light : R.style.lib3c_ui_theme_dark;
	}

	public static int getDialogStyle() {
		return lib3c_settings.getLightTheme() ? R.style.lib3c_ui_dialog_light : R.style.lib3c_ui_dialog_dark;
	}

	public static int getDialogStyleNoTitle() {
		return lib3c_settings.getLightTheme() ? R.style.lib3c_ui_dialog_notitle_light : R.style.lib3c_ui_dialog_notitle_dark;
	}

	/**
	 * Resource referenced by a theme attribute (e.g. R.attr.menu_filter). The context's own theme
	 * is tried first; an application context has no screen theme, so the app's activity style is
	 * used next. Returns 0 when neither defines it.
	 */
	public static int getResourceId(Context context, int attr) {
		TypedValue tv = new TypedValue();
		// resourceId is 0 when the attribute holds a plain value (a colour or size) rather than a
		// reference, so that case also falls through to the activity style.
		if (context != null && context.getTheme().resolveAttribute(attr, tv, true) && tv.resourceId != 0) {
			return tv.resourceId;
		}
		// A null context falls back to the app context, themed with the activity style.
		Context themed = new ContextThemeWrapper(context != null ? context : lib3c_2.getAppContext(), getActivityStyle());
		if (themed.getTheme().resolveAttribute(attr, tv, true)) {
			// Can still return 0 when the attribute resolves to a plain value here.
			return tv.resourceId;
		}
		return 0;
	}

	// Locale

	/**
	 * Locale chosen in settings as a Locale, or null when it is the configuration's own.
	 * Accepts "pt", "pt-BR", "pt_BR" and "pt-rBR".
	 */
	private static Locale getSelectedLocale(Context context) {
		Configuration conf = context.getResources().getConfiguration();
		String lang = lib3c_settings.getLanguage(context);
		if (lang == null || lang.length() == 0) return null;
		// "pt-rBR" and "pt_BR" both become "pt-BR", split into {"pt", "BR"}.
		String[] parts = lang.replace("-r", "-").replace('_', '-').split("-");
		Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		// Null means no change, so callers keep the context as it is.
		if (locale.equals(conf.locale)) return null;
		// Language alone set: keep the configured country when it is the same language
		if (parts.length == 1 && conf.locale != null && locale.getLanguage().equals(conf.locale.getLanguage())) return null;
		return locale;
	}

	/**
	 * Context whose resources use the language chosen in settings; the context itself when no
	 * other language is chosen or settings cannot be read yet.
	 */
	public static Context setLocale(Context context) {
		try {
			Locale locale = getSelectedLocale(context);
			if (locale == null) return context;
			Configuration conf = new Configuration(context.getResources().getConfiguration());
			conf.setLocale(locale);
			// A new context is returned; the given context's own resources keep their locale
			// (updateLocaleFix changes those).
			return context.createConfigurationContext(conf);
		}
		catch (Exception e) {
			Log.w(TAG, "Cannot set locale", e);
			return context;
		}
	}

	/**
	 * Applies the chosen language to the context's own resources too (titles and views built
	 * from them), and makes it the default locale.
	 */
	@SuppressWarnings("deprecation")
	public static void updateLocaleFix(Context context) {
		try {
			Locale locale = getSelectedLocale(context);
			if (locale == null) return;
			// Locale.setDefault applies to the whole process, including number and date
			// formatting, not only this context.
			Locale.setDefault(locale);
			Resources res = context.getResources();
			Configuration conf = new Configuration(res.getConfiguration());
			conf.setLocale(locale);
			// updateConfiguration changes the context's Resources in place, so resources already
			// used by titles and views follow the language too.
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
		catch (Exception e) {
			Log.w(TAG, "Cannot update locale", e);
		}
	}

	// Initialisation

	/**
	 * Called by every screen before its super.onCreate(): records the app context and loads the
	 * settings.
	 */
	public static void initAll(Activity activity) {
		// Runs on every call, so the app context is recorded even when settings are already
		// loaded.
		lib3c_2.checkAppContext(activity);
		if (!initialized) {
			// Called only to load the preferences; the returned object is not needed here.
			lib3c_settings.getSharedPrefs();
			initialized = true;
		}
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Shows the result of an in-app purchase that completed while the screen was away: a thank-you
	 * toast and the screen re-created so the purchase takes effect.
	 *
	 * @return true when the screen is being re-created
	 */
	public static boolean handleInAppsFeedback(Activity activity) {
		if (activity == null) return false;
		boolean purchased = lib3c_inapp.inAppPurchased();
		boolean owned = lib3c_inapp.inAppOwned();
		if (purchased || owned) {
			lib3c_ui_toasts.showToast(activity, R.string.thank_you, true);
			// recreate runs onCreate again, so on true the caller should stop its own setup.
			activity.recreate();
			return true;
		}
		return false;
	}

	/**
	 * Asks for the ads data consent (forced or when required) and stores the result in the UI
	 * pref "data_consent" ("true" when ads may use personal data).
	 */
	public static void requestEUConsent(final Activity activity, final Context context, boolean force) {
		lib3c_ads.requestEUConsent(activity, new lib3c_callback_data() {
			@Override
			public void callBack(boolean shown, Object data) {
				// The consent state is read here rather than taken from shown or data, so it is
				// stored the same whether or not the form was shown.
				boolean personalized = lib3c_ads.canShowPersonalizedAds(context);
				lib3c_ads.setPersonalized(personalized);
				// Stored as the string "true" or "false".
				lib3c_settings.setUIPrefs("data_consent", String.valueOf(personalized));
			}
		}, force);
	}

	/**
	 * True when the app is not exempted from battery optimisation (Doze).
	 */
	public static boolean isDozed(Context context) {
		// Doze arrived with Android 6 (M), so earlier versions are never reported as dozed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A missing PowerManager counts as not dozed.
		return pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName());
	}

	/**
	 * The app's settings provider, lib3c.ui.lib3c_app_settings, loaded once by name.
	 */
	public static ilib3c_ui_settings getUISettings() {
		if (ui_settings == null) {
			try {
				// newInstance needs a public no-argument constructor; a missing class, a wrong
				// type or a failing constructor is logged and null is returned.
				ui_settings = (ilib3c_ui_settings) Class.forName("lib3c.ui.lib3c_app_settings").newInstance();
			}
			catch (Exception e) {
				Log.e(TAG, "Cannot load app settings lib3c.ui.lib3c_app_settings", e);
			}
		}
		return ui_settings;
	}

	// URLs and labels

	public static void showUrl(Context context, String url) {
		showUrl(context, url, false);
	}

	/**
	 * Opens the URL in the browser or store app. A failure shows a toast.
	 *
	 * @param newTask also start it in its own task when context is an activity
	 */
	public static void showUrl(Context context, String url, boolean newTask) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so it
			// is always added then.
			if (newTask || !(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException | SecurityException | NullPointerException e) {
			Log.e(TAG, "Cannot open URL " + url, e);
			lib3c_ui_toasts.showToast(context, R.string.text_op_failed, false);
		}
	}

	/**
	 * Label resource of another package, or def when it has none or cannot be read.
	 */
	public static String getAppLabel(Context context, String packageName, int labelRes, String def) {
		// Resource id 0 is never valid, so there is nothing to look up.
		if (labelRes == 0 || packageName == null) return def;
		try {
			// labelRes is an id in the other package's resources, not this app's.
			return context.getPackageManager().getResourcesForApplication(packageName).getString(labelRes);
		}
		catch (Exception e) {
			return def;
		}
	}

	// View theming

	public static void initViews(Context context, ViewGroup vg) {
		initViews(context, vg, false);
	}

	/**
	 * Walks the view tree: text sizes follow the font size setting (16 sp being the reference
	 * size), each view is scaled once. Easy-fragment trees keep their own large sizes.
	 */
	public static void initViews(Context context, ViewGroup vg, boolean isEasyFragment) {
		if (vg == null || isEasyFragment) return;
		// A font size of 20 gives 20 / 16 = 1.25; 16 leaves sizes as they are.
		float ratio = lib3c_settings.getFontSize() / 16.0f;
		initViews(vg, ratio);
	}

	public static void initViews(Context context, Dialog dialog) {
		Window w = dialog.getWindow();
		if (w != null && w.getDecorView() instanceof ViewGroup)
			initViews(context, (ViewGroup) w.getDecorView(), false);
	}

	private static void initViews(View v, float ratio) {
		if (v instanceof TextView) {
			Object tag = v.getTag(R.id.tag_font_size);
			// The tag marks a view as already handled: a second call, such as after adding views,
			// scales only the new ones and never the same view twice.
			if (tag == null) {
				TextView tv = (TextView) v;
				float size = tv.getTextSize();
				// Tagged even when ratio is 1, so a later call with another ratio skips this view
				// too.
				tv.setTag(R.id.tag_font_size, size);
				// getTextSize is in pixels, so the new size is set in pixels: 42 px at ratio 1.25
				// becomes 52.5 px.
				if (ratio != 1.0f)
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * ratio);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				initViews(vg.getChildAt(i), ratio);
			}
		}
	}

	/**
	 * Forces a new layout pass on the whole tree.
	 */
	public static void requestLayout(ViewGroup vg) {
		if (vg == null) return;
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup)
				requestLayout((ViewGroup) v);
			else
				v.requestLayout();
		}
		vg.requestLayout();
	}

	/**
	 * Dialog title area in the tool bar colour, as the screens' action bars.
	 */
	public static void setTitleBackground(Activity activity, Dialog dialog) {
		View title = dialog.findViewById(android.R.id.title);
		if (title == null)
			title = dialog.findViewById(androidx.appcompat.R.id.title);
		// The title's parent is coloured so the whole title area gets the colour, not only the
		// text.
		if (title != null && title.getParent() instanceof View) {
			((View) title.getParent()).setBackground(new ColorDrawable(lib3c_settings.getToolBarBackgroundColor()));
		}
	}

	/**
	 * Shows the screen's current title in its action bar (after a locale or configuration change).
	 */
	public static void fixTitle(Activity activity) {
		// Only AppCompat screens have a support action bar; other activities are left as they are.
		if (activity instanceof AppCompatActivity) {
			ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
			if (ab != null && activity.getTitle() != null)
				ab.setTitle(activity.getTitle());
		}
	}

	/**
	 * Button background chosen in settings ("main buttons"): 0 transparent, n uses
	 * button_backgrounds[n-1]. Without a choice, the grey one matching the theme.
	 */
	public static int getButtonStyle(Context context) {
		// Values are 1-based: 1 is the dark grey button for the dark theme, 2 the light grey one
		// for the light theme.
		int def = lib3c_settings.getLightTheme() ? 2 : 1;
		try {
			String value = lib3c_settings.getSharedPrefs().getString(context.getString(R.string.PREFSKEY_MAIN_BUTTONS), null);
			if (value == null) return def;
			int style = Integer.parseInt(value);
			// Valid values run from 0 to button_backgrounds.length (14); anything else, or a
			// non-number caught below, gives the default.
			if (style < 0 || style > button_backgrounds.length) return def;
			return style;
		}
		catch (Exception e) {
			return def;
		}
	}

	/**
	 * Applies the chosen button background (and a readable text colour) to a button-like view.
	 */
	public static void themeButton(View button, Context context) {
		int style = getButtonStyle(context);
		if (style == 0) {
			button.setBackgroundColor(Color.TRANSPARENT);
			return;
		}
		// style is 1-based here; 0 returned above.
		button.setBackgroundResource(button_backgrounds[style - 1]);
		// Only the last two backgrounds are tinted; a background added after them would change
		// what this test catches.
		if (style >= 13) {
			ViewCompat.setBackgroundTintMode(button, PorterDuff.Mode.MULTIPLY);
			ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(lib3c_settings.getUsageColor()));
		}
		if (button instanceof TextView) {
			// An even 0-based index is dark: style 1 is index 0, dark, with white text; style 2 is
			// index 1, light, with black text.
			boolean light_button = (style - 1) % 2 != 0;
			((TextView) button).setTextColor(light_button ? Color.BLACK : Color.WHITE);
		}
	}

	public static void switchTextItalic(TextView tv, boolean italic) {
		Typeface tf = tv.getTypeface();
		// Other style bits are kept: on a bold typeface, BOLD (1) becomes BOLD_ITALIC (3).
		int style = (tf != null ? tf.getStyle() : Typeface.NORMAL);
		style = italic ? (style | Typeface.ITALIC) : (style & ~Typeface.ITALIC);
		// Typeface.create takes a null family and then uses the default one.
		tv.setTypeface(Typeface.create(tf, style));
	}

	public static void selectAndShowKeyboard(Context context, EditText et) {
		// Focus first, since showSoftInput acts on the focused view.
		et.requestFocus();
		et.selectAll();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}

	// Flat ("holo") icons for the material icon theme

	/**
	 * Flat variant of an icon: drawable "holo_<name>" ("holo_<name>_light" on a light theme), or
	 * the icon itself when there is none.
	 */
	public static int getHoloIcon(Context context, int res) {
		return getNamedVariant(context, res, "holo_", lib3c_settings.getLightTheme() ? "_light" : "");
	}

	/**
	 * Flat white variant for the status bar ("holo_<name>"), or the icon itself.
	 */
	public static int getHoloNotificationIcon(Context context, int res) {
		return getNamedVariant(context, res, "holo_", "");
	}

	private static int getNamedVariant(Context context, int res, String prefix, String suffix) {
		// 0 is no resource and is returned as is.
		if (res == 0) return 0;
		try {
			Resources r = context.getResources();
			String name = r.getResourceEntryName(res);
			// An icon that already is a flat variant comes back unchanged, so a second call gives
			// the same id.
			if (name.startsWith(prefix)) return res;
			// Looked up in the icon's own package, not the context's: "menu_filter" on a light
			// theme tries "holo_menu_filter_light", then "holo_menu_filter".
			int id = r.getIdentifier(prefix + name + suffix, "drawable", r.getResourcePackageName(res));
			if (id == 0 && suffix.length() != 0)
				id = r.getIdentifier(prefix + name, "drawable", r.getResourcePackageName(res));
			return id != 0 ? id : res;
		}
		catch (Resources.NotFoundException e) {
			return res;
		}
	}

	/**
	 * Sets flat icons on views: each pair is {view id, drawable id}; image views get it as image,
	 * other views as background. Null or missing views are skipped.
	 */
	public static void setHoloIconFromIds(Activity activity, int[][] ids) {
		if (ids == null) return;
		// The decor view is the whole window, so ids anywhere on the screen are found.
		setHoloIconFromIds(activity, (ViewGroup) activity.getWindow().getDecorView(), ids);
	}

	public static void setHoloIconFromIds(Dialog dialog, int[][] ids) {
		if (ids == null || dialog.getWindow() == null) return;
		setHoloIconFromIds(dialog.getContext(), (ViewGroup) dialog.getWindow().getDecorView(), ids);
	}

	public static void setHoloIconFromIds(Context context, ViewGroup vg, int[][] ids) {
		if (ids == null || vg == null) return;
		for (int[] pair : ids) {
			// Pairs with fewer than two ints are skipped as well.
			if (pair == null || pair.length < 2) continue;
			View v = vg.findViewById(pair[0]);
			if (v instanceof ImageView)
				((ImageView) v).setImageResource(pair[1]);
			else if (v != null)
				v.setBackgroundResource(pair[1]);
		}
	}

	// Shortcuts

	/**
	 * The app's shortcut list: lib3c.ui.lib3c_app_shortcuts when the app has one (loaded by name),
	 * else the default list (the app's start screen and its settings).
	 */
	public static ilib3c_shortcuts getShortcuts() {
		if (shortcuts == null) {
			try {
				shortcuts = (ilib3c_shortcuts) Class.forName("lib3c.ui.lib3c_app_shortcuts").newInstance();
			}
			catch (Exception e) {
				// The default list is kept, so the class name is not looked up again.
				shortcuts = new lib3c_default_shortcuts();
			}
		}
		return shortcuts;
	}

	/**
	 * Fills all_shortcuts and resolves each name and title (shortcut creation and notifications
	 * read them directly).
	 */
	public static void initShortcuts(Context context) {
		lib3c_shortcut[] list = getShortcuts().getAllShortcuts();
		// A null list is stored as empty, keeping all_shortcuts non-null.
		if (list == null) list = new lib3c_shortcut[0];
		for (lib3c_shortcut shortcut : list) {
			shortcut.getName(context);
			shortcut.getTitle(context);
			// After this, name is never null and the title falls back to the name.
			if (shortcut.name == null) shortcut.name = "";
			if (shortcut.title == null) shortcut.title = shortcut.name;
		}
		// Assigned only once every entry is set up, so readers never see a half-filled list.
		all_shortcuts = list;
	}

	public static lib3c_shortcut getShortcutById(int id) {
		// Fills the list on first use; with no app context it stays empty and null is returned.
		if (all_shortcuts.length == 0 && lib3c_2.getAppContext() != null)
			initShortcuts(lib3c_2.getAppContext());
		for (lib3c_shortcut shortcut : all_shortcuts) {
			// Header entries are never matched, by id or by class.
			if (!shortcut.header && shortcut.id == id) return shortcut;
		}
		return null;
	}

	/**
	 * Shortcut by the full or simple class name of its activity or package/activity string.
	 */
	public static lib3c_shortcut getShortcutByClass(String className) {
		if (className == null) return null;
		if (all_shortcuts.length == 0 && lib3c_2.getAppContext() != null)
			initShortcuts(lib3c_2.getAppContext());
		for (lib3c_shortcut shortcut : all_shortcuts) {
			if (shortcut.header) continue;
			if (shortcut.activity != null && (className.equals(shortcut.activity.getName()) || className.equals(shortcut.activity.getSimpleName())))
				return shortcut;
			// endsWith matches the activity part of a "package/activity" string: "Main" matches
			// "pkg/pkg.Main".
			if (shortcut.package_activity != null && shortcut.package_activity.endsWith(className))
				return shortcut;
		}
		return null;
	}

	/**
	 * Launch intent of a shortcut: its activity class, or its "package/activity" component,
	 * with action MAIN (pinned shortcuts need an action) and its extra if any.
	 */
	public static Intent getIntentForShortcut(Context context, lib3c_shortcut shortcut) {
		Intent intent;
		if (shortcut.activity != null) {
			intent = new Intent(context, shortcut.activity);
		}
		else {
			intent = new Intent();
			if (shortcut.package_activity != null) {
				// unflattenFromString returns null for a string without "/"; the intent then has
				// no component.
				ComponentName cn = ComponentName.unflattenFromString(shortcut.package_activity);
				if (cn != null) intent.setComponent(cn);
			}
		}
		intent.setAction(Intent.ACTION_MAIN);
		if (shortcut.action_extra != null)
			intent.putExtra(shortcut.action_extra, shortcut.extra_value);
		intent.putExtra("ccc71.shortcut.ID", shortcut.id);
		return intent;
	}

	/**
	 * Intent for the shortcut id, in a new task; the app's start screen when the id is unknown.
	 */
	public static Intent getIntentForShortcutId(Context context, int id) {
		lib3c_shortcut shortcut = getShortcutById(id);
		Intent intent;
		if (shortcut != null)
			intent = getIntentForShortcut(context, shortcut);
		else {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// Without a launcher activity the intent only names the package.
			if (intent == null) intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
		}
		// Always set, so the intent can be started from any context, not only an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Default shortcut list: the app's start screen (id 0) and the settings screen (id 1).
	 */
	static class lib3c_default_shortcuts implements ilib3c_shortcuts {
		static final int SHORTCUT_MAIN = 0;
		static final int SHORTCUT_SETTINGS = 1;

		@Override
		public lib3c_shortcut[] getAllShortcuts() {
			ArrayList<lib3c_shortcut> list = new ArrayList<>();
			Context context = lib3c_2.getAppContext();
			if (context != null) {
				Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				// Without a launcher entry there is no start-screen shortcut, only the settings
				// one when it loads.
				if (launch != null && launch.getComponent() != null) {
					try {
						Class<?> main = Class.forName(launch.getComponent().getClassName());
						// Its id must stay SHORTCUT_MAIN, the value getShortcutForMain returns.
						list.add(new lib3c_shortcut(false, SHORTCUT_MAIN, main, R.drawable.icon, null, null, 0, R.string.app_name, R.string.app_name, R.drawable.icon, R.drawable.icon));
					}
					catch (ClassNotFoundException e) {
						Log.w(TAG, "No start screen class for shortcuts", e);
					}
				}
			}
			ilib3c_ui_settings settings = getUISettings();
			// Listed only when the app's settings class loads.
			if (settings != null) {
				list.add(new lib3c_shortcut(false, SHORTCUT_SETTINGS, settings.getSettingsActivity(), R.drawable.icon, null, null, 0, R.string.menu_settings, R.string.menu_settings, R.drawable.icon, R.drawable.icon));
			}
			return list.toArray(new lib3c_shortcut[0]);
		}

		@Override
		public boolean startActivityForResult(Activity caller, lib3c_shortcut shortcut) {
			// None of these needs a result before it can be created
			return false;
		}

		@Override
		public Intent getIntentForResult(Context caller, lib3c_shortcut shortcut, int req, Intent retIntent, int resultCode, int popup_style) {
			return retIntent;
		}

		@Override
		public boolean isRequirementFullfilled(Context context, lib3c_shortcut shortcut) {
			return true;
		}

		@Override
		public int getShortcutForMain() {
			return SHORTCUT_MAIN;
		}

		/**
		 * -1 means this list has no shortcut for that screen.
		 */
		@Override public int getShortcutForTweaksMEM() { return -1; }
		@Override public int getShortcutForTweaksSD() { return -1; }
		@Override public int getShortcutForFirewall() { return -1; }
		@Override public int getShortcutForCPU() { return -1; }
		@Override public int getShortcutForApps() { return -1; }
		@Override public int getShortcutForAnalyzer() { return -1; }
		@Override public int getShortcutForScheduler() { return -1; }
	}
}
