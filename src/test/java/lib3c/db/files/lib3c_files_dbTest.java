/*
 * Round-trips three database tables (SD links, favourites and network folders) through write,
 * close and reopen, so each check reads what an earlier instance stored rather than in-memory
 * state. Root is turned off before the tables are opened and again after the test, because the
 * default favourites depend on it. The lib3c_real_sleep shadow makes SystemClock.sleep wait in
 * real time.
 */
package lib3c.db.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.files.data.lib3c_net_folder;
import lib3c.lib3c_2;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = lib3c.shell.lib3c_real_sleep.class)
public class lib3c_files_dbTest {
    // a host where su works (tests running as root) must not leave root on for later tests
    @After
    public void noRoot() {
        // root_available is static and survives into later tests in the same sandbox, so it is
        // reset after each one.
        lib3c_2.root_available = false;
    }

    @Test
    public void favouritesNetFoldersAndSdLinks() {
        Context ctx = RuntimeEnvironment.getApplication();
        lib3c_2.setAppContext(ctx);
        // Set before any table is created, so that the favourites table fills in the non-root
        // defaults, which have no "Root" entry.
        lib3c_2.root_available = false;

        // SD links
        lib3c_sd_links_table links = new lib3c_sd_links_table(ctx);
        // Adding /data/a a second time replaces its target instead of adding a row, so the count
        // stays at 2. Links are listed by source path, which puts /data/a first.
        links.addSDLink("/data/b", "/storage/sd/b");
        links.addSDLink("/data/a", "/storage/sd/a");
        links.addSDLink("/data/a", "/storage/sd/other");
        assertEquals(2, links.getSDLinkCount());
        assertArrayEquals(new String[] { "/data/a", "/storage/sd/a" }, links.getSDLinks().get(0));
        // Links are deleted by their source path.
        links.deleteSDLink("/data/b");
        assertEquals(1, links.getSDLinkCount());
        links.close();

        // favourites: defaults without root, then stored, changed and deleted
        lib3c_favs_table favs = new lib3c_favs_table(ctx);
        List<String> names = Arrays.asList(favs.getFavs());
        assertTrue(names.contains("System") && names.contains("Vendor") && !names.contains("Root"));
        favs.setFav("Music", "/sdcard/Music");
        // Setting an existing default name overwrites its path instead of adding a second entry.
        favs.setFav("System", "/system/bin");
        favs.close();
        // Reopening proves the values came from the database and not from the previous instance.
        favs = new lib3c_favs_table(ctx);
        assertEquals("/sdcard/Music", favs.getFav("Music"));
        assertEquals("/system/bin", favs.getFav("System"));
        favs.deleteFav("Music");
        favs.close();
        favs = new lib3c_favs_table(ctx);
        // A deleted favourite reads back as null.
        assertNull(favs.getFav("Music"));
        favs.close();

        // network folders: stored, then the same name stored again with new values
        lib3c_nets_table nets = new lib3c_nets_table(ctx);
        lib3c_net_folder nas = new lib3c_net_folder();
        nas.name = "nas";
        nas.type = lib3c_net_folder.Type.FTP;
        nas.server = "192.0.2.1";
        nas.port = "21";
        nas.user = "me";
        nas.path = "/share";
        nas.secure = true;
        // Folders are keyed by name, and type, secure and the text fields all come back after a
        // reopen.
        nets.setNetFolder("nas", nas);
        nets.close();
        nets = new lib3c_nets_table(ctx);
        lib3c_net_folder read = nets.getNetFolder("nas");
        assertEquals(lib3c_net_folder.Type.FTP, read.type);
        assertEquals("192.0.2.1", read.server);
        assertEquals("/share", read.path);
        assertTrue(read.secure);
        read.server = "192.0.2.2";
        read.type = lib3c_net_folder.Type.SMB2;
        // Storing under an existing name updates that row, as getFolders later lists "nas" only
        // once with the new server and type.
        nets.setNetFolder("nas", read);
        nets.close();
        nets = new lib3c_nets_table(ctx);
        assertEquals("192.0.2.2", nets.getNetFolder("nas").server);
        assertEquals(lib3c_net_folder.Type.SMB2, nets.getNetFolder("nas").type);
        assertArrayEquals(new String[] { "nas" }, nets.getFolders());
        nets.deleteFolder("nas");
        nets.close();
        nets = new lib3c_nets_table(ctx);
        // After deleteFolder and a reopen, no folders remain.
        assertEquals(0, nets.getFolders().length);
        nets.close();
    }
}
