/*
 * Exercises lib3c_app_backups against two backup roots in a temporary folder, set through
 * lib3c_settings as the main and secondary locations, each ending in a slash. The folder tree
 * follows <root>/<package>/<code>_<label>. The test checks listing order, merging of the two
 * roots, friendly names, info.txt parsing, and the size and time totals gathered over both roots.
 */
package lib3c.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.files.ilib3c_file;
import lib3c.lib3c_2;
import lib3c.settings.lib3c_settings;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class lib3c_app_backupsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fails the test when mkdirs returns false, for example when the folder already exists, so
     * each name is created only once under a given parent.
     */
    private static File dir(File parent, String name) {
        File f = new File(parent, name);
        assertTrue(f.mkdirs());
        return f;
    }

    /**
     * Turns listed backups into their names, so that whole listings can be compared with
     * assertArrayEquals.
     */
    private static String[] names(ilib3c_file[] files) {
        String[] res = new String[files.length];
        for (int i = 0; i < files.length; i++) res[i] = files[i].getName();
        return res;
    }

    @Test
    public void backupsInTwoLocations() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        lib3c_2.setAppContext(ctx);
        File root1 = tmp.newFolder("main");
        File root2 = tmp.newFolder("second");
        lib3c_settings.setBackupLocation(ctx, root1.getPath() + "/");
        lib3c_settings.setSecondaryBackupLocation(ctx, root2.getPath() + "/");

        // <root>/<pkg>/<code>_<label>: extra_data and names without '_' are no backups
        File pkg1 = dir(root1, "a.b");
        File old = dir(pkg1, "10_1.0");
        Files.write(new File(old, "info.txt").toPath(), "1.0\n10\nunused\nrwx\n".getBytes());
        // 4096 zero bytes make 4 KiB, which is the floor for the size assertion further down.
        Files.write(new File(old, "a.b.apk").toPath(), new byte[4096]);
        dir(pkg1, "12_1.2");
        dir(pkg1, "extra_data");
        dir(pkg1, "plain");
        // The same backup name exists in both roots, which is the duplicate case the listings
        // below check.
        dir(dir(root2, "a.b"), "12_1.2");

        lib3c_app_backups backups = new lib3c_app_backups();
        // newest code first; the same name in the second location is listed once, or twice when
        // permissive
        assertArrayEquals(new String[] { "12_1.2", "10_1.0" }, names(backups.getAvailableBackups("a.b")));
        ilib3c_file[] all = backups.getAvailableBackups("a.b", true);
        assertArrayEquals(new String[] { "12_1.2", "12_1.2", "10_1.0" }, names(all));
        // Friendly names keep the part after the underscore. Duplicates get (1) and (2) in listing
        // order, while a unique name gets no number.
        assertArrayEquals(new String[] { "1.2 (1)", "1.2 (2)", "1.0" }, backups.getFriendlyAvailableBackup(all));
        assertEquals("12_1.2", backups.getLastBackup("a.b").getName());
        // A package with no folder under either root gives null.
        assertNull(backups.getLastBackup("no.backup"));

        // info.txt lines 1, 2 and 4; nothing without the file
        assertArrayEquals(new String[] { "1.0", "10", "rwx" }, lib3c_app_backups.getBackupInfo(old.getPath()));
        // A backup folder without info.txt gives three nulls.
        assertArrayEquals(new String[3], lib3c_app_backups.getBackupInfo(new File(pkg1, "12_1.2").getPath()));

        // sizes in KiB over both locations, newest folder time
        pkg1.setLastModified(1_000_000_000_000L);
        new File(root2, "a.b").setLastModified(1_500_000_000_000L);
        lib3c_backup_info info = new lib3c_backup_info();
        backups.fillInSizes(info, "a.b");
        // The check is at least, not exactly, 4, because info.txt and the folders can add to the
        // total beyond the 4 KiB apk.
        assertTrue(info.size >= 4);
        assertEquals(1_500_000_000_000L, info.last_mod);
        assertEquals(1_500_000_000_000L, backups.getLastMod("a.b"));
    }
}
