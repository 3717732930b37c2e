/*
 * Holds one shortcut entry as public fields. Each constructor fills a different subset and leaves
 * the rest at their Java defaults; the fullest one adds a target Class, a required value, name and
 * title string resource ids, and dark and light image ids. getName and getTitle turn those
 * resource ids into display text lazily and cache it in name and title.
 */
package lib3c.ui.utils;

import android.content.Context;

public class lib3c_shortcut {
    public boolean header;
    public int id;
    public String name;
    public String title;
    public final static int REQUIRES_INPUT = 1;
    public Class<?> activity;
    public String package_activity;
    public int img;
    public String action_extra;
    public String extra_value;
    public int required;
    public int int_name;
    public int int_title;
    public int img_dark;
    public int img_light;
    public boolean expanded = false;

    public lib3c_shortcut(boolean a_header, int shortcut_id, String package_activity, int img, String action_extra_key, String action_extra_value)
    {
        header = a_header;
        id = shortcut_id;
        this.package_activity = package_activity;
        this.img = img;
        this.action_extra = action_extra_key;
        this.extra_value = action_extra_value;
    }

    public lib3c_shortcut(boolean a_header, int shortcut_id, String package_activity) {
        header = a_header;
        id = shortcut_id;
        this.package_activity = package_activity;
    }

    public lib3c_shortcut(boolean a_header, int shortcut_id, Class<?> activity, int img, String action_extra_key, String action_extra_value, int required, int int_name, int int_title, int img_dark, int img_light) {
        header = a_header;
        id = shortcut_id;
        this.activity = activity;
        this.img = img;
        this.action_extra = action_extra_key;
        this.extra_value = action_extra_value;
        this.required = required;
        this.int_title = int_title;
        this.int_name = int_name;
        this.img_dark = img_dark;
        this.img_light = img_light;
    }

    /**
     * Returns null while int_name is 0. Otherwise it resolves int_name once and removes every "3C
     * " occurrence, e.g. "3C Battery" becomes "Battery"; a failed lookup caches "" so it is not
     * retried.
     */
    public String getName(Context context) {
        if (name == null) {
            if (int_name == 0) return name;

            try {
                name = context.getString(int_name).replace("3C ", "");
            }
            catch (Exception e) {
                name = "";
            }
        }
        return name;
    }

    /**
     * Same caching and "3C " stripping as getName, using int_title.
     */
    public String getTitle(Context context) {
        if (title == null) {
            if (int_title == 0) return title;

            try {
                title = context.getString(int_title).replace("3C ", "");
            }
            catch (Exception e) {
                title = "";
            }
        }
        return title;
    }
}
