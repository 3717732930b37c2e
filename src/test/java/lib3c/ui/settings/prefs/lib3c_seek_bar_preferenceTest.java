package lib3c.ui.settings.prefs;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib3c.settings.lib3c_settings;
import lib3c.ui.settings.lib3c_support_sandbox;

@RunWith(RobolectricTestRunner.class)
public class lib3c_seek_bar_preferenceTest {
	@Test
	public void zeroIsStoredForAKeyNeverStored() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		lib3c_support_sandbox.fresh(app);
		lib3c_seek_bar_preference bar = new lib3c_seek_bar_preference(app);
		bar.setKey("seekBarNeverStored");
		bar.setDefaultValue(5);

		// the seek bar set to 0 stores 0, so a later read does not fall back to the default
		bar.persistInt(0);
		assertEquals(0, lib3c_settings.getSharedPrefs().getInt("seekBarNeverStored", 5));
	}
}
