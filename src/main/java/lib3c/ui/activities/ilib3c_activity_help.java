package lib3c.ui.activities;

/**
 * A screen or fragment with its own online help page.
 */
public interface ilib3c_activity_help {
	/**
	 * The page opened for this screen's help.
	 */
	String getHelpURL();
}
