package ccc71.at;

import android.app.Application;

import lib3c.lib3c_2;

public class lib3c_icon_pack_application extends Application {

	@Override
	public void onCreate() {
		// Registers the app context before the base onCreate so later code can read it.
		lib3c_2.setAppContext(this);
		super.onCreate();
	}

}
