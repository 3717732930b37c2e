package lib3c.ui.settings;

import android.content.Context;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import lib3c.files.utils.lib3c_mount_info;
import lib3c.lib3c_2;
import lib3c.settings.db.lib3c_shared_prefs;
import lib3c.settings.lib3c_settings;

/**
 * Test set-up: Robolectric keeps static state between the tests of one sandbox, while each test
 * gets a new app with its own folders. Drops what an earlier test left: the open settings store,
 * the storage folder found, FileProvider's roots; and pins "no root" so the machine's own su is not
 * tried.
 */
public class lib3c_support_sandbox {

	/**
	 * The app context is set first. Marking root as checked and unavailable keeps any root probe
	 * from running. The open store is closed before its field is nulled so its handle is not left
	 * open. The storage folder and FileProvider roots are dropped so they are found again for this
	 * app's folders.
	 */
	public static void fresh(Context app) throws Exception {
		lib3c_2.setAppContext(app);
		Field checked = lib3c_2.class.getDeclaredField("root_checked");
		checked.setAccessible(true);
		checked.setBoolean(null, true);
		lib3c_2.root_available = false;

		Field prefs = lib3c_settings.class.getDeclaredField("sharedPrefs");
		prefs.setAccessible(true);
		if (prefs.get(null) != null) ((lib3c_shared_prefs) prefs.get(null)).close();
		prefs.set(null, null);
		lib3c_settings.clearSettingsCache();

		Field ext = lib3c_mount_info.class.getDeclaredField("externalStorageDirectory");
		ext.setAccessible(true);
		ext.set(null, null);

		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}
}
