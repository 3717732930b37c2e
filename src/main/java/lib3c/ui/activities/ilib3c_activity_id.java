package lib3c.ui.activities;

/**
 * A screen that names itself for per-screen data (filter and search history); null when it keeps
 * none.
 */
public interface ilib3c_activity_id {
	/**
	 * Two screens returning the same id share that data.
	 */
	String getScreenId();
}
