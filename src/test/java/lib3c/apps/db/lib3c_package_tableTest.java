/*
 * Robolectric tests of lib3c_package_table, a database-backed store of per-package names, icons,
 * sizes and backup records, plus its mergeTags helper. Two table objects are opened on the same
 * context, so a value written through one is read through the other. The row helper queries the
 * database directly to check what was actually stored. The main test points the backup location at
 * a temporary folder and creates version folders under the app's own package to drive
 * updateBackupData; mergeTags is checked on its own as a static function.
 */
package lib3c.apps.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.apps.lib3c_apps;
import lib3c.apps.lib3c_backup_info;
import lib3c.lib3c_2;
import lib3c.settings.lib3c_settings;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class lib3c_package_tableTest {
    /**
     * A new temporary folder for each test, removed afterwards, holds the backup root.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** the stored row, read with SQL so the static caches play no part */
    private static String row(lib3c_package_table table, String sql, String pkg) {
        // Binds pkg to the one ? in sql and reads only the first row, joining its columns with |,
        // or returns null when nothing matched; the cursor is closed even if reading throws.
        Cursor c = table.getDB().rawQuery(sql, new String[] { pkg });
        try {
            if (!c.moveToFirst()) return null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.getString(i));
            return sb.toString();
        } finally {
            c.close();
        }
    }

    @Test
    public void namesIconsSizesBackups() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // This test runs with the plain platform Application, so the library's app context is set
        // by hand.
        lib3c_2.setAppContext(ctx);
        File root = tmp.newFolder("backups");
        lib3c_settings.setBackupLocation(ctx, root.getPath() + "/");
        String own = ctx.getPackageName();
        ApplicationInfo ai = lib3c_apps.getAppInfo(ctx, own);

        lib3c_package_table table = new lib3c_package_table(ctx);
        lib3c_package_table other = new lib3c_package_table(ctx);
        try {
            // names: asked from the package manager once, then stored; a stored name is kept
            assertEquals(lib3c_apps.getAppName(ctx, ai), table.getName(ai));
            table.setNameToDB("a.b", "AB");
            // The second call for the same package leaves AB in place, so a stored name is not
            // overwritten.
            table.setNameToDB("a.b", "Other");
            assertEquals("AB", other.getName("a.b"));
            assertEquals("AB", row(table, "select name from names where package = ?", "a.b"));

            // icons: stored as ICON_SIZE PNG, read back from the DB by another table
            Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            table.setDrawableToDB("a.b", new BitmapDrawable(ctx.getResources(), bmp));
            // A 16x16 bitmap comes back at ICON_SIZE width, so storing rescales it; the second
            // getIcon returning the same object shows that other keeps the decoded drawable.
            BitmapDrawable icon = other.getIcon("a.b", null);
            assertEquals(lib3c_package_table.ICON_SIZE, icon.getBitmap().getWidth());
            assertSame(icon, other.getIcon("a.b", null));
            // An unknown package with a null fallback gives null.
            assertNull(table.getIcon("no.such.pkg", null));

            // sizes: inserted, then updated
            assertNull(table.getPackageSize("a.b"));
            table.setPackageSize("a.b", 10, 20);
            // The second call updates the same row instead of failing on a duplicate package.
            table.setPackageSize("a.b", 11, 21);
            long[] sizes = other.getPackageSize("a.b");
            assertEquals(11, sizes[0]);
            assertEquals(21, sizes[1]);
            // sizes[2] is filled in by the table rather than passed by the caller; only its sign
            // is checked.
            assertTrue(sizes[2] > 0);

            // backups: the inserted row keeps its count
            lib3c_backup_info bkp = new lib3c_backup_info();
            bkp.name = "AB";
            bkp.version = "1.0";
            bkp.code = 3;
            bkp.count = 2;
            bkp.size = 5;
            bkp.last_mod = 7;
            table.setBackupData("a.b", bkp);
            assertEquals("AB|1.0|3|2|5|7", row(table, "select name, version, code, count, backup_size, last_mod from backups where package = ?", "a.b"));
            // Storing again with only count changed updates the existing row, from 2 to 4.
            bkp.count = 4;
            table.setBackupData("a.b", bkp);
            assertEquals("4", row(table, "select count from backups where package = ?", "a.b"));
            // Deleting clears both getBackupData and the stored row.
            table.deleteBackupData("a.b");
            assertNull(table.getBackupData("a.b"));
            assertNull(row(table, "select count from backups where package = ?", "a.b"));

            // backups of the own package from the backup folder: refreshed only when the folder
            // changed since the stored time
            File pkgDir = new File(root, own);
            // The folder name 5_2.0 yields version code 5 and version name 2.0, as the asserts
            // below show.
            assertTrue(new File(pkgDir, "5_2.0").mkdirs());
            // A fixed modification time makes last_mod predictable: 1_000_000_000_000 ms is copied
            // into bkp.last_mod.
            pkgDir.setLastModified(1_000_000_000_000L);
            bkp = table.updateBackupData(ai);
            assertEquals(1, bkp.count);
            assertEquals("2.0", bkp.version);
            assertEquals(5, bkp.code);
            assertEquals(1_000_000_000_000L, bkp.last_mod);
            assertEquals("1|2.0", row(table, "select count, version from backups where package = ?", own));

            assertTrue(new File(pkgDir, "6_2.1").mkdirs());
            // Adding 6_2.1 changes the folder's time, so it is set back to the stored value; the
            // count stays 1, which shows the scan is skipped when the time matches.
            pkgDir.setLastModified(1_000_000_000_000L);
            assertEquals(1, table.updateBackupData(ai).count);
            // A later time causes a rescan: two version folders give count 2, and the newer code 6
            // and name 2.1 win.
            pkgDir.setLastModified(1_100_000_000_000L);
            bkp = table.updateBackupData(ai);
            assertEquals(2, bkp.count);
            assertEquals(6, bkp.code);
            assertEquals("2|2.1", row(table, "select count, version from backups where package = ?", own));
        } finally {
            // Each table holds its own open database, so both are closed in finally, other first.
            other.close();
            table.close();
        }
    }

    @Test
    public void mergeTags() {
        // The comma lists are merged without duplicates and come out in sorted order here: b,a and
        // c,a give a,b,c; null acts as empty, and two nulls give an empty string.
        assertEquals("a,b,c", lib3c_package_table.mergeTags("b,a", "c,a"));
        assertEquals("x", lib3c_package_table.mergeTags(null, "x"));
        assertEquals("", lib3c_package_table.mergeTags(null, null));
    }
}
