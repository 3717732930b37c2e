package lib3c.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

import lib3c.lib3c_2;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = lib3c.shell.lib3c_real_sleep.class)
public class lib3c_compressedTest {
    // a host where su works (tests running as root) must not leave root on for later tests
    @After
    public void noRoot() {
        // root_available is static, so a value left by one test would change how later tests reach
        // files.
        lib3c_2.root_available = false;
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private File src;

    @Before
    public void setUp() throws IOException {
        ctx = RuntimeEnvironment.getApplication();
        lib3c_2.setAppContext(ctx);
        // source tree: top.txt, d/f.txt
        src = tmp.newFolder("src");
        // The d folder is made first so that writing d/f.txt has a parent.
        assertTrue(new File(src, "d").mkdir());
        lib3c_fileTest.write(new File(src, "top.txt"), "top");
        lib3c_fileTest.write(new File(src, "d/f.txt"), "inner file");
    }

    /**
     * Reads the stream to its end into a string in the default charset, then closes it. Callers
     * can therefore pass freshly opened streams inline.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        return out.toString();
    }

    private File zip() throws IOException {
        File zip = new File(tmp.getRoot(), "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("top.txt"));
            out.write("top".getBytes());
            // An explicit d/ directory entry makes d appear as a folder and not only as a path
            // prefix of f.txt.
            out.putNextEntry(new ZipEntry("d/"));
            out.putNextEntry(new ZipEntry("d/f.txt"));
            out.write("inner file".getBytes());
        }
        return zip;
    }

    /**
     * TarEntry takes its size and type from the real files under src, and the d/ entry gets no
     * data. When gz is true, closing the tar stream also closes the gzip stream, which writes its
     * trailer.
     */
    private File tar(String name, boolean gz) throws IOException {
        File tar = new File(tmp.getRoot(), name);
        OutputStream os = new FileOutputStream(tar);
        if (gz) os = new GZIPOutputStream(os);
        try (TarOutputStream out = new TarOutputStream(os)) {
            for (String entry : new String[] { "top.txt", "d/", "d/f.txt" }) {
                File f = new File(src, entry);
                out.putNextEntry(new TarEntry(f, entry));
                if (f.isFile()) try (InputStream in = new FileInputStream(f)) {
                    out.write(read(in).getBytes());
                }
            }
        }
        return tar;
    }

    private File gz() throws IOException {
        File gz = new File(tmp.getRoot(), "note.txt.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("gzipped".getBytes());
        }
        return gz;
    }

    private void checkBrowse(String scheme, File archive) throws IOException {
        ilib3c_file root = lib3c_file_create.create(scheme + archive.getPath());
        assertTrue(root.exists());
        String[] names = root.list();
        // The names are sorted before comparing, so the test does not depend on the order of
        // entries in the archive.
        Arrays.sort(names);
        assertArrayEquals(scheme, new String[] { "d", "top.txt" }, names);

        // a folder named without its trailing slash, then back through its own path
        ilib3c_file dir = lib3c_file_create.create(scheme + archive.getPath() + ":d");
        assertTrue(scheme, dir.exists());
        assertTrue(dir.isDirectory());
        ilib3c_file[] inside = lib3c_file_create.create(dir.getAbsolutePath()).listFiles();
        assertEquals(1, inside.length);
        assertEquals("f.txt", inside[0].getName());
        // 10 is the length in bytes of "inner file".
        assertEquals(10, inside[0].length());
        assertEquals("inner file", read(lib3c_file_create.create(inside[0].getAbsolutePath()).getInputStream()));
        // A missing entry reports that it does not exist rather than failing on create.
        assertFalse(lib3c_file_create.create(scheme + archive.getPath() + ":none").exists());
    }

    @Test
    public void browseArchives() throws IOException {
        File zip = zip();
        checkBrowse("zip://", zip);
        // an archive rewritten at the same path is read again
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("new.txt"));
            out.write("new".getBytes());
        }
        assertArrayEquals(new String[] { "new.txt" }, lib3c_file_create.create("zip://" + zip.getPath()).list());
        checkBrowse("tar://", tar("a.tar", false));
        checkBrowse("tar://", tar("b.tar.gz", true));

        File gz = gz();
        ilib3c_file[] files = lib3c_file_create.create("gz://" + gz.getPath()).listFiles();
        assertEquals(1, files.length);
        assertEquals("note.txt", files[0].getName());
        assertEquals("gzipped", read(lib3c_file_create.create(files[0].getAbsolutePath()).getInputStream()));
    }

    @Test
    public void extractArchives() throws IOException {
        File out = new File(tmp.getRoot(), "zip_out");
        // The output folder does not exist beforehand, and the two-argument form reports success
        // as a boolean.
        assertTrue(lib3c_files.extractZipFile(ctx, zip().getPath(), out.getPath()));
        assertEquals("inner file", read(new FileInputStream(new File(out, "d/f.txt"))));
        assertEquals("top", read(new FileInputStream(new File(out, "top.txt"))));
        // only what is under a prefix, the prefix dropped
        out = new File(tmp.getRoot(), "zip_prefix");
        // The longer form returns a count. Here it is 1, and together with the checks below it
        // shows that only d/f.txt was taken and was written as f.txt directly in the output
        // folder.
        assertEquals(1, lib3c_files.extractZipFile(ctx, zip().getPath(), "d/", null, null, null, out.getPath(), null));
        assertTrue(new File(out, "f.txt").isFile());
        assertFalse(new File(out, "top.txt").exists());

        out = new File(tmp.getRoot(), "tar_out");
        assertTrue(lib3c_files.extractTarFile(ctx, tar("a.tar", false).getPath(), out.getPath()));
        assertEquals("inner file", read(new FileInputStream(new File(out, "d/f.txt"))));

        File txt = new File(tmp.getRoot(), "note.txt");
        // The decompressed content goes to the exact target file path, not into a folder.
        assertTrue(lib3c_files.extractGZFile(gz().getPath(), txt.getPath()));
        assertEquals("gzipped", read(new FileInputStream(txt)));
        // A plain text file is not gzip data, so extraction returns false instead of throwing.
        assertFalse(lib3c_files.extractGZFile(txt.getPath(), txt.getPath() + ".bad"));
    }
}
