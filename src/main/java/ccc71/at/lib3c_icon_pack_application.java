package ccc71.at;

import android.app.Application;

import lib3c.lib3c_2;
import lib3c.os.lib3c_android;
import lib3c.settings.lib3c_settings;

public class lib3c_icon_pack_application extends Application {

	@Override
	public void onCreate() {
		// Registers the app context before the base onCreate so later code can read it.
		lib3c_2.setAppContext(this);
		// Crash reports go to the support folder, where the support e-mail picks them up.
		lib3c_android.prepareCatcher(lib3c_settings.getAppCrashFile(this));
		super.onCreate();
	}

}
