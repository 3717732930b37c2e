package lib3c.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;
import lib3c.files.lib3c_files;
import lib3c.files.lib3c_zip_config;
import lib3c.lib3c_2;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = lib3c.shell.lib3c_real_sleep.class)
public class lib3c_ui_filesTest {
    // a host where su works (tests running as root) must not leave root on for later tests
    @After
    public void noRoot() {
        // JUnit runs @After methods even when the test fails, so the flag is reset in every case.
        lib3c_2.root_available = false;
    }

    /**
     * Each test gets its own directory, which JUnit deletes afterwards, so the zip and restored
     * files never carry over.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes with the platform default charset and truncates any existing file; the texts used
     * here are plain ASCII.
     */
    private static void write(File f, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes());
        }
    }

    /**
     * A single read of at most 256 bytes is enough for the short texts written here. On an empty
     * stream read returns -1, and Math.max turns that into 0, which gives "". The stream is closed
     * here, so callers pass a fresh one.
     */
    private static String read(InputStream in) throws IOException {
        byte[] data = new byte[256];
        int n = in.read(data);
        in.close();
        return new String(data, 0, Math.max(n, 0));
    }

    @Test
    public void createZipAndImportItBack() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        // Registers the Robolectric application with lib3c_2 before any lib3c file call is made.
        lib3c_2.setAppContext(ctx);
        // The tree holds shared_prefs/p.xml, cache/tmp.bin, databases/skip.db and
        // databases/keep.db; the exclusions below drop the whole cache folder and skip.db only.
        File pkg = tmp.newFolder("pkg");
        new File(pkg, "shared_prefs").mkdirs();
        new File(pkg, "cache").mkdirs();
        new File(pkg, "databases").mkdirs();
        write(new File(pkg, "shared_prefs/p.xml"), "<map/>");
        write(new File(pkg, "cache/tmp.bin"), "cached");
        write(new File(pkg, "databases/skip.db"), "db");
        write(new File(pkg, "databases/keep.db"), "kept");
        File extra = tmp.newFile("extra.txt");
        write(extra, "extra");

        // as the settings export builds it: a folder with excluded sub-folders and files
        File zip = new File(tmp.getRoot(), "out.zip");
        // Only the target file differs from the last case, which passes dir instead of null as the
        // first argument.
        lib3c_zip_config config = new lib3c_zip_config(null, false, lib3c_file_create.create(zip.getPath()), false, false, null);
        ilib3c_file dir = lib3c_file_create.create(pkg.getPath());
        // The folder is stored under its own name, so every entry starts with "pkg/", as the
        // expected list shows.
        config.addFile(dir);
        config.addExclusion(lib3c_file_create.create(pkg.getPath() + "/cache"));
        config.addExclusion(lib3c_file_create.create(pkg.getPath() + "/databases/skip.db"));
        // A mapping places a file under any entry name, whatever its place on disk.
        config.addMapping("more/extra.txt", lib3c_file_create.create(extra.getPath()));
        assertTrue(lib3c_ui_files.createZIPFile(ctx, config, null));

        ArrayList<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
            assertEquals("kept", read(z.getInputStream(z.getEntry("pkg/databases/keep.db"))));
            assertEquals("extra", read(z.getInputStream(z.getEntry("more/extra.txt"))));
        }
        // Sorting makes the comparison independent of the order in which entries were written.
        Collections.sort(names);
        // Folder entries end in "/". Neither cache/ nor its file appears, and of databases only
        // keep.db is left.
        assertEquals("[more/extra.txt, pkg/, pkg/databases/, pkg/databases/keep.db, pkg/shared_prefs/, pkg/shared_prefs/p.xml]", names.toString());

        // as the settings import reads it: the package folder found, then extracted without its prefix
        assertTrue(lib3c_file_create.create("zip://" + zip.getPath() + ":pkg").exists());
        File restored = new File(tmp.getRoot(), "restored");
        // The "pkg" prefix is stripped on extraction. The expected 2 matches the two file entries
        // under pkg/ (p.xml and keep.db), not the folder entries.
        assertEquals(2, lib3c_files.extractZipFile(ctx, zip.getPath(), "pkg", null, null, null, restored.getPath(), null));
        assertEquals("<map/>", read(new FileInputStream(new File(restored, "shared_prefs/p.xml"))));
        // The excluded folder never entered the archive, so nothing recreates it.
        assertFalse(new File(restored, "cache").exists());

        // as the support mail attaches its debug output: zipped in the app's folder, shared by Uri
        File support = new File(ctx.getCacheDir(), "support");
        // The support sub-folder of the cache dir has to exist before debug.txt and the zip can be
        // written there.
        support.mkdirs();
        write(new File(support, "debug.txt"), "debug");
        lib3c_zip_config debug = new lib3c_zip_config(null, false, lib3c_file_create.create(support + "/debug.zip"), false, false, null);
        debug.addFile(lib3c_file_create.create(support + "/debug.txt"));
        assertTrue(lib3c_ui_files.createZIPFile(ctx, debug, null));
        // The authority is the package name plus ".fileprovider", and the cache dir is reached
        // through the "cache" path segment.
        assertEquals("content://" + ctx.getPackageName() + ".fileprovider/cache/support/debug.zip",
                lib3c_files.getUriFromFile(ctx, support + "/debug.zip").toString());

        // nowhere to write
        lib3c_zip_config bad = new lib3c_zip_config(dir, false, lib3c_file_create.create(tmp.getRoot() + "/none/out.zip"), false, false, null);
        // The parent folder "none" does not exist, so the call must report failure through its
        // result.
        assertFalse(lib3c_ui_files.createZIPFile(ctx, bad, null));
    }
}
