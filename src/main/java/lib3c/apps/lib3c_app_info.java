/*
 * Mutable record of one app as shown in lists: label, install flags, version, backup details,
 * per-app tweak settings and the raw package objects. Everything is a public field filled and read
 * by other code, and the only logic is its natural ordering by the name field, which lets a list
 * of these be sorted alphabetically.
 */
package lib3c.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;

@Keep
public class lib3c_app_info implements Comparable<lib3c_app_info>
{
    public String                name;
    public String                message;
    public Drawable              drawable;
    public boolean               isBundle;
    public boolean               isSystem;
    public boolean               isUpdated;
    public boolean               allowBackup;
    public boolean               uninstalled;
    public boolean               frozen;
    public boolean               isExternal;
    public boolean               isSD;
    public boolean               isLinkSD;
    public long                  installed;
    public String                appVersion;
    public int                   appCode;
    public int                   versionDiff;
    public long                  backupSize;
    public int                   backupCount;
    public int                   backupCode;
    public String                backupVersion;
    public lib3c_backup_info     backup_data;
    /**
     * Both backup lists start empty rather than null, so entries can be added straight away.
     */
    public ArrayList<String>     backup_paths = new ArrayList<>();
    public ArrayList<Boolean>     backup_protecteds = new ArrayList<>();
    public boolean               backup_protected;
    public int                   rotate_enabled;
    public boolean               full_screen_enabled;
    public int                   crystal_enabled;
    public int                   locked_enabled;
    public boolean               screen_on_enabled;
    public boolean               notifications_disabled;
    public boolean               magiskInstalled;
    public boolean               magiskRemoved;
    public boolean               loaded;
    public boolean               market_linked;
    public int                   size1;
    public int                   size2;
    public ApplicationInfo       ai; 
    public PackageInfo           pi; 
    public String                pi_path;
    public String                destination;
    public String                apk_name;
    public long                  tags_updated;
    public String                tags;

    /**
     * Compare applications by name
     *
     * @param ai the application to compare to
     *
     * @return a negative value if this instance sorts before <code>ai</code> (or <code>ai</code> is null), 0 if identical names and a positive value if it sorts after
     */
    @Override
    public int compareTo(@NonNull lib3c_app_info ai) {
        // A null argument makes this instance sort first; a null name sorts before any real name,
        // and two null names are equal. E.g. "Maps" against a null name gives 1, and "Maps"
        // against "Clock" is positive, because String.compareTo is a case-sensitive lexical order.
        if (ai == null)
            return -1;
        else if (name == null && ai.name == null)
            return 0;
        else if (name == null)
            return -1;
        else if (ai.name == null)
            return 1;
        else
            return name.compareTo(ai.name);
    }
}
