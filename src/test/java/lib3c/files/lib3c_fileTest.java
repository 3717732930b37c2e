/*
 * Exercises the file layer on a JUnit temporary folder under Robolectric. The tests cover listing
 * through lib3c_file_create and ilib3c_file, single-file operations, the lib3c_2 helpers on files
 * the app owns, saving and restoring permissions with names containing spaces, and tree size and
 * deletion plus the line reader and writer helpers. setUp points lib3c_2 at the Robolectric
 * application before each test and noRoot clears root_available after it, so the static root state
 * does not carry from one test into the next. Unless the host grants su, every shell fallback runs
 * through sh with the test's own rights.
 */
package lib3c.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import lib3c.lib3c_2;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = lib3c.shell.lib3c_real_sleep.class)
public class lib3c_fileTest {
    // a host where su works (tests running as root) must not leave root on for later tests
    @After
    public void noRoot() {
        lib3c_2.root_available = false;
    }

    /**
     * The rule gives a fresh folder for each test and deletes it afterwards, so tests cannot see
     * each other's files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;

    @Before
    public void setUp() throws IOException {
        lib3c_2.setAppContext(RuntimeEnvironment.getApplication());
        dir = tmp.newFolder("base");
    }

    /**
     * Truncates or creates f and writes text in the default charset.
     */
    static void write(File f, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void listFolder() throws Exception {
        File a = new File(dir, "a.txt");
        write(a, "hello");
        // 1500000000000 ms is exactly 1500000000 s. The whole-second mtime in the listing
        // therefore converts back to the same millisecond value.
        assertTrue(a.setLastModified(1500000000000L));
        write(new File(dir, "with space & (x).txt"), "12");
        assertTrue(new File(dir, "sub").mkdir());
        // Links use absolute targets. link2 points at a name with spaces, '&' and parentheses, to
        // check that targets come back unescaped.
        java.nio.file.Files.createSymbolicLink(new File(dir, "link").toPath(), a.toPath());
        write(new File(dir, "a;b"), "1");
        File spaced = new File(dir, "with space & (x).txt");
        java.nio.file.Files.createSymbolicLink(new File(dir, "link2").toPath(), spaced.toPath());

        ilib3c_file[] files = lib3c_file_create.create(dir.getPath()).listFiles();
        HashMap<String, ilib3c_file> byName = new HashMap<>();
        for (ilib3c_file f : files) byName.put(f.getName(), f);
        // Six entries: a.txt, the spaced name, sub, link, a;b and link2.
        assertEquals(6, files.length);
        // every escape of the listing is undone, ';' too
        assertEquals(1, byName.get("a;b").length());

        ilib3c_file fa = byName.get("a.txt");
        assertTrue(fa.isFile());
        assertEquals(5, fa.length());
        assertEquals(1500000000000L, fa.lastModified());
        assertEquals(2, byName.get("with space & (x).txt").length());
        assertTrue(byName.get("sub").isDirectory());
        ilib3c_file link = byName.get("link");
        assertTrue(link.isLink());
        // A link to a file reports both isLink() and isFile().
        assertTrue(link.isFile());
        assertEquals(a.getPath(), link.getCanonicalPath());
        // a target is read as it stands, not escaped
        assertEquals(spaced.getPath(), byName.get("link2").getCanonicalPath());

        // a folder that is not there gives no listing
        assertNull(lib3c_file_create.create(dir.getPath() + "/none").listFiles());
        // An empty folder gives an empty array, while a missing one gives null.
        assertEquals(0, lib3c_file_create.create(dir.getPath() + "/sub").listFiles().length);
    }

    @Test
    public void singleFileOperations() throws Exception {
        // Two parent folders are missing, so mkdirs() on the parent must create both.
        ilib3c_file f = lib3c_file_create.create(dir.getPath() + "/x/y/new.txt");
        assertFalse(f.exists());
        assertTrue(f.getParentFile().mkdirs());
        assertTrue(f.createNewFile());
        try (OutputStream out = f.getOutputStream()) {
            out.write("content".getBytes());
        }
        // A fresh object is made before length() is read back.
        f = lib3c_file_create.create(f.getPath());
        assertEquals(7, f.length());
        try (InputStream in = f.getInputStream()) {
            byte[] data = new byte[7];
            assertEquals(7, in.read(data));
            assertEquals("content", new String(data));
        }

        ilib3c_file moved = lib3c_file_create.create(dir.getPath() + "/moved.txt");
        assertTrue(f.renameTo(moved));
        assertFalse(new File(dir, "x/y/new.txt").exists());
        assertTrue(new File(dir, "moved.txt").exists());
        // no rename over an existing file
        assertFalse(moved.renameTo(lib3c_file_create.create(dir.getPath() + "/moved.txt")));

        assertTrue(new File(dir, "moved.txt").setLastModified(1000000000000L));
        assertTrue(moved.updateModified());
        // updateModified() must move the timestamp forward from the old value set just before.
        assertTrue(new File(dir, "moved.txt").lastModified() > 1000000000000L);

        assertTrue(moved.delete());
        assertFalse(lib3c_file_create.create(dir.getPath() + "/moved.txt").exists());

        // lib3c_2 helpers the library uses for elevated operations, here on the app's own files
        String p = dir.getPath() + "/perm.txt";
        // The quote in the value tests that text is written as it stands; the direct Java write
        // succeeds here.
        assertTrue(lib3c_2.echo("one'two", p));
        // trim() removes the newline that echo() appends.
        assertEquals("one'two", lib3c_2.cat_flat(false, p).trim());
        assertTrue(lib3c_2.chmod(false, false, "640", p));
        // "640" gives owner rw-, group r--, others ---, returned without the type character.
        assertEquals("rw-r-----", lib3c_2.getPermissionsAndOwner(p)[0]);
        assertEquals(lib3c_2.FileType.File, lib3c_2.type(p));
        assertEquals(lib3c_2.FileType.Directory, lib3c_2.type(dir.getPath()));
        // A missing path has no mode, and without root no shell stat is tried, so the result is
        // Undefined.
        assertEquals(lib3c_2.FileType.Undefined, lib3c_2.type(dir.getPath() + "/none"));
        assertTrue(lib3c_2.cp(false, p, dir.getPath() + "/copy.txt"));
        assertTrue(lib3c_2.symln(dir.getPath() + "/copy.txt", dir.getPath() + "/l"));
        // readlink without su gives the canonical path, which resolves l to copy.txt.
        assertEquals(dir.getPath() + "/copy.txt", lib3c_2.readlink(false, dir.getPath() + "/l"));
        assertTrue(lib3c_2.mkdir(dir.getPath() + "/m/n"));
        // a folder copied into an existing folder lands under its own name, as cp -r does
        assertTrue(lib3c_2.mkdir(dir.getPath() + "/k"));
        // k already exists, so the folder is copied to k/m, as the next assertion checks.
        assertTrue(lib3c_2.cp(true, dir.getPath() + "/m", dir.getPath() + "/k"));
        assertTrue(new File(dir, "k/m/n").isDirectory());
        assertTrue(lib3c_2.mv(dir.getPath() + "/m", dir.getPath() + "/m2"));
        assertTrue(lib3c_2.rm(true, dir.getPath() + "/m2"));
        assertFalse(lib3c_2.exists(dir.getPath() + "/m2"));
        // maxDepth 1 limits find to files directly in dir.
        assertArrayEquals(new String[] { dir.getPath() + "/copy.txt" }, lib3c_2.find(dir.getPath(), "copy.txt", 1).toArray());
        assertNull(lib3c_2.cat(false, dir.getPath() + "/none"));
        assertNotNull(lib3c_2.ls(false, true, dir.getPath()));
    }
    @Test
    public void permissionsSaveRestoreNameWithSpace() throws Exception {
        File tree = new File(dir, "tree");
        assertTrue(tree.mkdir());
        File spaced = new File(tree, "a b.txt");
        File plain = new File(tree, "plain.txt");
        write(spaced, "1");
        write(plain, "2");
        String path = tree.getPath();
        // Both files are set to 640 first so the saved configuration has a known mode to restore.
        assertTrue(lib3c_2.chmod(false, false, "640", path + "/a b.txt"));
        assertTrue(lib3c_2.chmod(false, false, "640", path + "/plain.txt"));
        lib3c_file_permissions.savePermissionsAndContexts(path);
        // at.cfg holds each entry as its path relative to the folder, a tab, and the octal mode.
        // The space stays in the name.
        assertTrue(Arrays.asList(lib3c_file_readers.readFileArray(path + "/at.cfg")).contains("/a b.txt\t640"));
        assertTrue(lib3c_2.chmod(false, false, "777", path + "/a b.txt"));
        assertTrue(lib3c_2.chmod(false, false, "777", path + "/plain.txt"));
        // After changing both files to 777, loading at.cfg must bring each of them back to 640.
        assertTrue(lib3c_file_permissions.loadPermissionsAndContextsDirect(path));
        assertEquals("rw-r-----", lib3c_2.getPermissionsAndOwner(spaced.getPath())[0]);
        assertEquals("rw-r-----", lib3c_2.getPermissionsAndOwner(plain.getPath())[0]);
    }

    @Test
    public void treeSizeDeleteReadersWriters() throws Exception {
        File d = new File(dir, "tree/d");
        assertTrue(d.mkdirs());
        write(new File(dir, "tree/a.txt"), "12345");
        write(new File(d, "b.txt"), "1234567");
        write(new File(dir, "keep.txt"), "outside");
        // up points at the test folder above tree, so following it would count and delete keep.txt
        // as well.
        java.nio.file.Files.createSymbolicLink(new File(dir, "tree/up").toPath(), dir.toPath());
        ilib3c_file tree = lib3c_file_create.create(dir.getPath() + "/tree");
        // files plus 4096 per folder and link, links not followed
        assertEquals(5 + 7 + 4096 + 4096, lib3c_files.getTotalSize(tree, null));
        assertTrue(lib3c_files.deleteFileFolder(tree));
        assertFalse(new File(dir, "tree").exists());
        // keep.txt surviving shows the delete did not go through the up link.
        assertTrue(new File(dir, "keep.txt").exists());

        String p = dir.getPath() + "/values.txt";
        // The empty middle string is written as a blank line.
        assertTrue(lib3c_file_writers.writeFile(p, new String[] { "42", "", "7 8" }));
        assertEquals(42, lib3c_file_readers.readFileInt(p));
        // Blank lines are dropped when reading the lines back.
        assertArrayEquals(new String[] { "42", "7 8" }, lib3c_file_readers.readFileArray(p));
        // readFile() gives only the first line here.
        assertEquals("42", lib3c_file_readers.readFile(p));
        assertNull(lib3c_file_readers.readFile(dir.getPath() + "/none"));
        // A missing file yields the given default, -3.
        assertEquals(-3, lib3c_file_readers.readFileInt(dir.getPath() + "/none", -3));
        assertEquals(0, lib3c_file_readers.readFileArray(dir.getPath() + "/none").length);
    }
}
