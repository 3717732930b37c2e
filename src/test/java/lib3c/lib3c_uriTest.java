/*
 * Checks that lib3c_uri.getRealPathFromURI turns file Uris and storage or downloads document Uris
 * into file paths, and returns the Uri text when no path can be found.
 */
package lib3c;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class lib3c_uriTest {
    @Test
    public void pathsOfUris() {
        Context ctx = RuntimeEnvironment.getApplication();
        lib3c_uri uris = new lib3c_uri();
        // The primary volume maps to Robolectric's external storage directory, so the expected
        // path is built from it rather than written out.
        String sd = Environment.getExternalStorageDirectory().getPath();
        // A file Uri gives its path unchanged.
        assertEquals("/data/x.zip", uris.getRealPathFromURI(ctx, Uri.parse("file:///data/x.zip")));
        // documents created by the system picker, plain and under a granted tree
        assertEquals(sd + "/Download/settings.zip", uris.getRealPathFromURI(ctx,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fsettings.zip")));
        // A volume id other than primary maps to /storage/<id>. For a tree Uri, the path comes
        // from the document part.
        assertEquals("/storage/1234-ABCD/backup/settings.zip", uris.getRealPathFromURI(ctx,
                Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3Abackup/document/1234-ABCD%3Abackup%2Fsettings.zip")));
        // The raw: prefix in a downloads document carries the full path, which is returned
        // decoded.
        assertEquals("/storage/emulated/0/Download/a.zip", uris.getRealPathFromURI(ctx,
                Uri.parse("content://com.android.providers.downloads.documents/document/raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2Fa.zip")));
        // no file behind it: the Uri itself
        assertEquals("content://other.provider/item/7", uris.getRealPathFromURI(ctx, Uri.parse("content://other.provider/item/7")));
    }
}
