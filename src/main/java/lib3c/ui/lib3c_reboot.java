package lib3c.ui;

import android.content.Context;

import lib3c.lib3c_2;
import lib3c.lib3c_callback;
import lib3c.lib3c_system;
import lib3c.os.lib3c_task;
import lib3c.shell.lib3c_shell_runner;
import lib3c.ui.progress.lib3c_task_progress;

/**
 * A utility for simple reboots
 *
 */
public class lib3c_reboot {
    
    /**
     * Reboot the device, showing a progress dialog
     * 
     * @param ctx the context
     * @param options reboot options
     * @param cb callback at the end of the reboot
     */
    public static void doReboot(final Context ctx, final String options, final lib3c_callback cb) {
        // The flag files are handled in this background task, and the progress dialog starts only
        // after it ends, so the recovery flag exists before any reboot attempt.
        new lib3c_task<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                // Only the exact option "recovery" writes the flag. Any other value, including
                // null, clears a leftover flag so a normal reboot does not land in recovery.
                if (options != null && options.equals("recovery")) {
                    // flag a boot into recovery
                    lib3c_2.mkdir("/cache/recovery");
                    lib3c_2.echo("1", "/cache/recovery/boot");
                } else {
                    // remove any left-over recovery boot flag
                    if (lib3c_2.exists("/cache/recovery/boot")) {
                        lib3c_2.rm(false, "/cache/recovery/boot");
                    }
                }
                
                // clean-up booster if need be
                try {
                    // The booster is looked up by name. If it is absent or any reflection step
                    // fails, the error is ignored and the reboot goes on.
                    Class<?> boot_class = Class.forName("lib3c_boot_service"); 
                    Object boot = boot_class.getMethod("getBoot").invoke(null);
                    if (boot != null)
                        boot.getClass().getMethod("shutdownCleanup", new Class[] { Context.class }).invoke(boot, ctx);
                } catch (Exception e) {
                    // booster not available
                }

                // Try simple private API reboot
                lib3c_system sys = new lib3c_system();
                // Null options give the bare command "reboot " with a trailing space.
                sys.run_system_command(ctx, "reboot " + (options == null ? "" : options));
                return null;
            }
            
            @Override
            protected void onPostExecute(Void results) {
                // start reboot progress dialog
                new lib3c_task_progress(ctx, R.string.text_shutdown, R.drawable.shortcut_reboot, true, false) {
                    @Override
                    protected void doInBackground() {
                        if (!lib3c_2.reboot(options)) {
                            // Try using shell as a last resort
                            new lib3c_shell_runner("reboot " + (options == null ? "" : options), true).run();
                        }
                    }
                    
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // This is reached only if the device is still running, and the callback
                        // always gets false.
                        if (cb != null)
                            cb.callBack(false);
                    }
                }.executeUI();
            }
        }.executeUI();
    }
    
    /**
     * Reboot the device, showing a progress dialog
     * 
     * @param ctx the context
     * @param options reboot options
     */
    public static void doReboot(final Context ctx, final String options) {
        doReboot(ctx, options, null);
    }
}
