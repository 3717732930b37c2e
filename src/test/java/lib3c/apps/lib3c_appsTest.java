/*
 * Checks the static helpers of lib3c_apps on the Robolectric application's own package and on
 * hand-built ApplicationInfo objects. It covers lookup, labels, APK paths, user and system
 * classification, frozen state and package sizes, plus the backup flag, ABI fallback and bitmap
 * resizing helpers.
 */
package lib3c.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.lib3c_2;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class lib3c_appsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ownPackage() {
        Context ctx = RuntimeEnvironment.getApplication();
        lib3c_2.setAppContext(ctx);
        String own = ctx.getPackageName();
        // The own package is known to Robolectric's package manager, while an unknown name gives
        // null rather than an exception.
        ApplicationInfo ai = lib3c_apps.getAppInfo(ctx, own);
        assertNotNull(ai);
        assertNull(lib3c_apps.getAppInfo(ctx, "no.such.pkg"));
        assertEquals(ctx.getPackageManager().getApplicationLabel(ai).toString(), lib3c_apps.getAppName(ctx, ai));
        // The test application counts as a user app that is neither an updated system app nor a
        // bundle.
        assertTrue(lib3c_apps.isUser(ai));
        assertFalse(lib3c_apps.isUpdated(ai));
        assertFalse(lib3c_apps.isBundle(ai));

        // frozen when disabled
        PackageManager pm = ctx.getPackageManager();
        assertFalse(lib3c_apps.isAppFrozen(ctx, own, null));
        // Disabling the package through the package manager is enough to make isAppFrozen report
        // true.
        pm.setApplicationEnabledSetting(own, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertTrue(lib3c_apps.isAppFrozen(ctx, own, null));

        // no usage stats access: no sizes
        assertArrayEquals(new long[] { 0, 0 }, lib3c_apps.getPackageSize(ctx, pm, own));
    }

    @Test
    public void appInfoRules() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // " (package)" is cut from a label
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = "a.b";
        // The suffix " (a.b)" matches packageName, so it is cut, and "Name (a.b)" becomes "Name".
        ai.nonLocalizedLabel = "Name (a.b)";
        assertEquals("Name", lib3c_apps.getAppName(ctx, ai));

        // a resource zip path gives the apk beside it, when there is one
        File apk = tmp.newFile("pkg.apk");
        // res.zip does not exist, but pkg.apk sits in the same folder, so getAppPath returns that
        // APK. Once sourceDir is set, it is returned instead.
        ai.publicSourceDir = new File(tmp.getRoot(), "res.zip").getPath();
        assertEquals(apk.getPath(), lib3c_apps.getAppPath(ai));
        ai.sourceDir = "/data/app/a.b/base.apk";
        assertEquals("/data/app/a.b/base.apk", lib3c_apps.getAppPath(ai));

        // system flag on /data is a user app; vendor apps are system
        ai.flags = ApplicationInfo.FLAG_SYSTEM;
        assertFalse(lib3c_apps.isSystem(ai));
        ai.sourceDir = "/system/app/a.apk";
        assertTrue(lib3c_apps.isSystem(ai));
        ai.flags = 0;
        ai.sourceDir = "/vendor/app/a.apk";
        assertTrue(lib3c_apps.isSystem(ai));

        // A null argument counts as backup allowed.
        assertTrue(lib3c_apps.allowBackup(null));
        assertEquals("armeabi-v7a", lib3c_apps.getSystemEabiFallBack("arm64-v8a"));
        // A 64x32 bitmap resized with 16 and 8 comes out 8 wide and 16 tall, so the first size
        // argument sets the height and the second the width.
        Bitmap small = lib3c_apps.getResizedBitmap(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888), 16, 8);
        assertEquals(8, small.getWidth());
        assertEquals(16, small.getHeight());
    }
}
