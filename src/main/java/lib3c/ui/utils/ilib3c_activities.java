/*
 * Interface through which a host app supplies its main activity classes and the background and
 * post-initialization hooks run for an activity.
 */
package lib3c.ui.utils;

import lib3c.ui.utils.activities.ilib3c_activity_interface;

public interface ilib3c_activities {
    Class<?> getMainActivityPopupClass();
    Class<?> getMainActivityClass();
    void initBackground(ilib3c_activity_interface activity);
    void postInit(ilib3c_activity_interface activity);
}
