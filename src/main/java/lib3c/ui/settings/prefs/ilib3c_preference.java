/*
 * Declares the single setter for marking a preference pro-only.
 */
package lib3c.ui.settings.prefs;

public interface ilib3c_preference {

    void setProOnly(boolean pro_only);

}
