/*
 * Shared constants; TAG is the log tag used by the database classes, and USAGE_COLOR is a packed
 * int color.
 */
package ccc71.at;

public class at_data {
    public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    public static final boolean LIGHT_THEME = false;
    public static final String TAG = "at_icons";
    public static final int USAGE_COLOR = -13216333;
}
