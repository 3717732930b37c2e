package lib3c.ui.activities;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps track of the app's started screens: added on start, removed on stop, and dropped for good
 * on destroy. Screens are held weakly so a lost stop/destroy never leaks them.
 */
class lib3c_activity_control {
	private static final ArrayList<WeakReference<Activity>> started = new ArrayList<>();

	static synchronized void addActivity(Activity activity) {
		// No duplicates: a screen started twice is listed once.
		if (indexOf(activity) == -1) {
			started.add(new WeakReference<>(activity));
		}
		Log.v("3c.ui", "Started screens: " + started.size());
	}

	static synchronized void removeActivity(Activity activity) {
		int index = indexOf(activity);
		if (index != -1) {
			// Entries are matched by their referent with ==, since a new WeakReference never
			// equals a stored one.
			started.remove(index);
		}
	}

	static synchronized void finishActivity(Activity activity) {
		removeActivity(activity);
		// also drop references to screens already collected
		for (int i = started.size() - 1; i >= 0; i--) {
			// Runs backwards so each removal leaves the indexes still to be visited unchanged.
			if (started.get(i).get() == null) started.remove(i);
		}
	}

	/**
	 * Not synchronized itself; every caller holds the class lock.
	 */
	private static int indexOf(Activity activity) {
		for (int i = 0; i < started.size(); i++) {
			if (started.get(i).get() == activity) return i;
		}
		return -1;
	}
}
