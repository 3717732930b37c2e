/*
 * Runs privileged Android commands through app_process using a helper jar that is shipped as an
 * app asset. The jar is installed on demand: it is copied from the asset into the cache directory,
 * then moved to the shared /data/local/tmp path when possible, where later calls reuse it. The
 * installed path is put on the CLASSPATH of a root shell script, and the script output lines are
 * returned.
 */
package lib3c;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class lib3c_system {
    /**
     * From API 28 the package manager is reached through "cmd package"; older releases start the
     * Pm class from pm.jar through app_process.
     */
    public static final String pmScript = Build.VERSION.SDK_INT > 27 ? "cmd package " : "export CLASSPATH=/system/framework/pm.jar\napp_process /system/bin com.android.commands.pm.Pm ";

    public String[] run_system_command(Context ctx, @SuppressWarnings("SameParameterValue") String cmd) {
        String script =
                "export CLASSPATH=" + installJarFile(ctx.getApplicationContext()) + "\n" +
                "app_process /system/bin com.android.commands.at.at " + cmd + "\n";
        // Returns the output lines, or null when runScript returns null.
        ArrayList<String> res = lib3c_2.runScript(lib3c_2.anyRoot(), script);
        if (res != null) return res.toArray(new String[0]);
        return null;
    }

    /**
     * Returns the shared /data/local/tmp copy when it exists or can be copied there, and otherwise
     * the copy in the app's cache directory.
     */
    private String installJarFile(Context ctx) {
        String jar = "/data/local/tmp/3c.jar";
        if (!lib3c_2.exists(jar)) {
            Log.d("3c.lib", "Installing 3C jar " + jar);
            jar = ctx.getCacheDir().getPath() + "/3c.jar";
            lib3c_utils.copyAssetFile(ctx, "at.mp3", jar);
            // fall back to the cache copy when it cannot be moved to /data/local/tmp
            if (lib3c_2.cp(false, jar, "/data/local/tmp/3c.jar")) {
                // After a successful copy the cache copy is removed, and the shared file is made
                // world-readable (644).
                lib3c_2.rm(false, jar);
                lib3c_2.chmod(true, false, "644", "/data/local/tmp/3c.jar");
                jar = "/data/local/tmp/3c.jar";
            }
        }
        return jar;
    }
}
