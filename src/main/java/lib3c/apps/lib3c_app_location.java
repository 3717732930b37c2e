/*
 * Lists the kinds of place an installed app can be recorded as living in.
 */
package lib3c.apps;

import androidx.annotation.Keep;

@Keep
public enum lib3c_app_location {
    System,
    User,
    SD,
    Link,
    None,
    System_Magisk
}
