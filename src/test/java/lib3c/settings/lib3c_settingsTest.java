/*
 * Checks lib3c_settings over its database-backed lib3c_shared_prefs store. The test covers the
 * first open importing the default SharedPreferences file, font size parsing and its fallback, the
 * light-theme value, a colour written from a background thread and read back by a second store,
 * and removals within one edit. Before anything else, it closes and clears the static sharedPrefs
 * store by reflection and clears the settings cache, so the store opens fresh for this application
 * instance.
 */
package lib3c.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.lib3c_2;
import lib3c.settings.db.lib3c_shared_prefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = lib3c.shell.lib3c_real_sleep.class)
public class lib3c_settingsTest {
    // a host where su works (tests running as root) must not leave root on for later tests
    @After
    public void noRoot() {
        lib3c_2.root_available = false;
    }

    @Test
    public void storeOverDatabasePrefs() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        lib3c_2.setAppContext(ctx);
        // a store left open by an earlier test in this sandbox belongs to another app instance
        Field field = lib3c_settings.class.getDeclaredField("sharedPrefs");
        field.setAccessible(true);
        lib3c_shared_prefs old = (lib3c_shared_prefs) field.get(null);
        if (old != null) old.close();
        // With the field null, the next getSharedPrefs() opens a new store, which triggers the
        // first-open import tested below.
        field.set(null, null);
        lib3c_settings.clearSettingsCache();

        // first open copies the default preferences file
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", 0).edit()
                .putBoolean("prefsLegend", true).putInt("prefsStroke", 7)
                .putString(ctx.getString(R.string.PREFSKEY_FONT_SIZE), "5").commit();
        // The default preferences are written before this first open so the import has values to
        // copy.
        lib3c_shared_prefs prefs = lib3c_settings.getSharedPrefs();
        assertTrue(prefs.getBoolean("prefsLegend", false));
        assertEquals(7, prefs.getInt("prefsStroke", 0));
        assertEquals(25f, lib3c_settings.getFontSize(), 0);
        // a value that is not a number gives the normal size
        lib3c_settings.setUIPrefs(ctx.getString(R.string.PREFSKEY_FONT_SIZE), "x");
        // The cache is cleared so getFontSize() reads the stored "x" again instead of the cached
        // value.
        lib3c_settings.clearSettingsCache();
        assertEquals(16f, lib3c_settings.getFontSize(), 0);

        // the theme choice is kept as the number it is read as (written off the main thread
        // before any main-thread read, which would queue the follow-system default behind it)
        Thread theme = new Thread(() -> lib3c_settings.setLightTheme(ctx, false));
        theme.start();
        theme.join();
        lib3c_settings.clearSettingsCache();
        // false is stored and read back as the raw number 0.
        assertEquals(0, lib3c_settings.getLightThemeRaw());
        assertFalse(lib3c_settings.getLightTheme());

        // a value stored off the main thread goes straight to the database: read back, also by
        // a new store on the same database
        Thread writer = new Thread(() -> lib3c_settings.setUsageColor(ctx, 0xFF112233));
        writer.start();
        writer.join();
        lib3c_settings.clearSettingsCache();
        assertEquals(0xFF112233, lib3c_settings.getUsageColor());
        // A second store on the same database must see both the colour, kept as the text
        // "#FF112233", and the imported stroke value.
        lib3c_shared_prefs again = new lib3c_shared_prefs(ctx);
        assertEquals("#FF112233", again.getString(ctx.getString(R.string.PREFSKEY_USAGE_COLOR), null));
        assertEquals(7, again.getInt("prefsStroke", 0));
        // Closed here because, unlike the static store, it is not cleared by anything else.
        again.close();

        // A removal committed on its own makes getInt() fall back to the given default.
        prefs.edit().remove("prefsStroke").commit();
        assertEquals(-1, prefs.getInt("prefsStroke", -1));
        // a value put on the main thread and removed before the commit stays removed
        prefs.edit().putInt("prefsStroke", 9).remove("prefsStroke").commit();
        assertEquals(-1, prefs.getInt("prefsStroke", -1));
    }
}
