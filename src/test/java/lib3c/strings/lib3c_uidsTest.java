/*
 * Checks how lib3c_uids.getNameForUid turns a uid into a two-slot array of display label and
 * identifier. The first test covers fixed system uids that need no setup. The second covers app
 * uids, each mapped to package names through the Robolectric package manager shadow just before it
 * is looked up.
 */
package lib3c.strings;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class lib3c_uidsTest {
    @Test
    public void reservedUidsByPinnedLabels() {
        Context ctx = RuntimeEnvironment.getApplication();
        // For the pinned uids both slots hold the same label; only the unlisted-system fallback
        // below puts a package name ("android") in the second slot.
        assertArrayEquals(new String[]{"Root", "Root"}, lib3c_uids.getNameForUid(ctx, 0));
        assertArrayEquals(new String[]{"Bluetooth", "Bluetooth"}, lib3c_uids.getNameForUid(ctx, 1002));
        // 1013 and 1023 share the media label; 1010 is the literal
        assertArrayEquals(new String[]{"Media", "Media"}, lib3c_uids.getNameForUid(ctx, 1023));
        assertArrayEquals(new String[]{"Wi-Fi", "Wi-Fi"}, lib3c_uids.getNameForUid(ctx, 1010));
        // unlisted without a package goes to the OS
        assertArrayEquals(new String[]{"Android OS", "android"}, lib3c_uids.getNameForUid(ctx, 1099));
    }

    @Test
    public void packageUids() {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.maps";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Maps";
        // installPackage is what makes the "Maps" label resolvable; setPackagesForUid only ties a
        // uid to names, which is why the 10101 case falls back to the bare package name.
        shadowOf(ctx.getPackageManager()).installPackage(info);
        shadowOf(ctx.getPackageManager()).setPackagesForUid(10100, "com.example.maps");
        assertArrayEquals(new String[]{"Maps", "com.example.maps"}, lib3c_uids.getNameForUid(ctx, 10100));
        // an owner that cannot be found is named by its package
        shadowOf(ctx.getPackageManager()).setPackagesForUid(10101, "com.example.gone");
        assertArrayEquals(new String[]{"com.example.gone", "com.example.gone"}, lib3c_uids.getNameForUid(ctx, 10101));
        // several owners without a shared-user label
        shadowOf(ctx.getPackageManager()).setPackagesForUid(10102, "com.example.maps", "com.example.gone");
        // With two owners the result is the generic "UID" label and an empty identifier, so
        // callers cannot treat the second slot as a package name in this case.
        assertArrayEquals(new String[]{"UID", ""}, lib3c_uids.getNameForUid(ctx, 10102));
    }
}
