package lib3c.ui.widgets;

import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import lib3c.lib3c_2;
import lib3c.settings.lib3c_settings;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * Test host of the widget tests: a started activity in the app's theme, read afresh from the
 * settings, as the library's screens set it before their views exist.
 */
public class themed_activity {
    public static AppCompatActivity create() {
        lib3c_2.setAppContext(RuntimeEnvironment.getApplication());
        // Drops the cached settings so getActivityStyle reads the values this test stored.
        lib3c_settings.clearSettingsCache();
        ActivityController<AppCompatActivity> ac = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme goes on before setup() runs onCreate; set later, views already inflated would
        // keep the old one.
        ac.get().setTheme(lib3c_ui_utils.getActivityStyle());
        return ac.setup().get();
    }
}
