/*
 * Checks that lib3c_apk_reader reads the version code and name, and the activity and receiver
 * intent filters, from real APKs. Each test first builds its APK by writing a text manifest into a
 * temporary folder and packaging it with the aapt tool against a framework-res.apk. The reader
 * therefore sees the binary manifest that aapt produces, and the host must have both aapt and that
 * framework file. setUp passes the Robolectric application to lib3c_2 before any reader is made.
 */
package lib3c.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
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
public class lib3c_apk_readerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Runs before each test, so the shared context is already set when a reader is
        // constructed.
        lib3c_2.setAppContext(RuntimeEnvironment.getApplication());
    }

    /** Builds an APK holding only the given manifest body, with the aapt the build uses */
    private String buildApk(String name, String application) throws Exception {
        // Each APK gets its own folder, named by the caller, so the manifests and out.apk files of
        // the two tests never overwrite one another.
        File dir = tmp.newFolder(name);
        File manifest = new File(dir, "AndroidManifest.xml");
        // The root element fixes package x.y.z, versionCode 42 and versionName 1.2.3, which are
        // the values the assertions expect; callers vary only the application body.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"x.y.z\" android:versionCode=\"42\" android:versionName=\"1.2.3\">"
                + "<application android:label=\"T\">" + application + "</application></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "out.apk");
        Process p = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // Standard error is merged into standard output, and the output is read to the end before
        // waitFor. This keeps aapt from blocking on a full pipe, and its text becomes the message
        // of the exit-code assertion.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test and shows aapt's output as the reason.
        assertEquals(out, 0, p.waitFor());
        return apk.getPath();
    }

    @Test
    public void versionAndIntents() throws Exception {
        // The name .Main starts with a dot, so the reader must prefix the package to give
        // x.y.z.Main. NoAction has meta-data but no intent filter, the service has one action, and
        // the receiver has two.
        String apk = buildApk("small",
                "<activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/></intent-filter></activity>"
                + "<activity android:name=\"NoAction\"><meta-data android:name=\"m\" android:value=\"v\"/></activity>"
                + "<service android:name=\"a.b.Svc\"><intent-filter><action android:name=\"svc.ACTION\"/></intent-filter></service>"
                + "<receiver android:name=\"r.Rcv\"><intent-filter><action android:name=\"r.A1\"/><action android:name=\"r.A2\"/></intent-filter></receiver>");
        lib3c_apk_reader reader = new lib3c_apk_reader();
        assertArrayEquals(new String[] { "42", "1.2.3" }, reader.getVersion(apk));

        // activities and receivers with actions only; the service's action goes to nobody
        assertTrue(reader.getIntents("x.y.z", apk));
        // Only two entries remain, because NoAction has no actions and the service is skipped.
        // They stay in manifest order, with the activity before the receiver.
        assertEquals(2, reader.intent_filters.size());
        assertEquals("x.y.z.Main", reader.intent_filters.get(0).class_name);
        assertEquals(List.of("android.intent.action.MAIN"), reader.intent_filters.get(0).action_list);
        assertEquals("r.Rcv", reader.intent_filters.get(1).class_name);
        assertEquals(List.of("r.A1", "r.A2"), reader.intent_filters.get(1).action_list);

        // not an APK
        File junk = tmp.newFile("junk.apk");
        // On an empty file getVersion returns a two-element array of nulls instead of throwing,
        // and getIntents reports false.
        assertArrayEquals(new String[2], reader.getVersion(junk.getPath()));
        assertTrue(!reader.getIntents("x.y.z", junk.getPath()));
    }

    @Test
    public void manifestCutAt64k() throws Exception {
        // ~1000 elements make the binary manifest bigger than the 64 KiB getVersion reads: the
        // version still comes from the root element read before the cut
        StringBuilder sb = new StringBuilder();
        // A thousand copies of the same meta-data element push the binary manifest past the 64 KiB
        // read limit.
        for (int i = 0; i < 1000; i++) sb.append("<meta-data android:name=\"k\" android:value=\"v\"/>");
        String apk = buildApk("big", sb.toString());
        assertArrayEquals(new String[] { "42", "1.2.3" }, new lib3c_apk_reader().getVersion(apk));
    }
}
