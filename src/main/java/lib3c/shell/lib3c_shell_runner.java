/*
 * Runs shell commands as root or as the plain user and collects their output lines, sharing shell
 * processes across runners through a static map keyed by slot and mode, such as "main_su" or
 * "spare_sh". The constructor takes the main shell for its mode, or the spare one when main is
 * busy, and calls loadShell when the chosen shell is missing or not ok. run() first tries
 * lib3c_2.runScript for root commands that have no callback and no fallback, and otherwise writes
 * the command to the shell under a lock on that shell. runSystemRW wraps a run or a callback in a
 * /system remount, and a shared nesting counter makes only the outermost call remount read-only.
 * The command is cleared once used, and finalize logs a runner whose command was never cleared.
 */
package lib3c.shell;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import lib3c.lib3c_2;

/**
 * a class helper to start shell commands
 */
@SuppressWarnings({"JavaDoc", "UnusedReturnValue"})
public class lib3c_shell_runner
{
    // Gets each output line as the shell produces it; once set, run no longer uses the library
    // script path and loadShell no longer uses its quick path.
    public interface OutputCallback
    {
        void onReceive(String line);
    }

    // constants
    public static int DEFAULT_TIMEOUT = 15000;		// 15 s default timeout
    public static int NO_TIMEOUT = 0;
    private static final String FAILED_RUN = "Failed to run command";
    private static final String REMOUNT_RO_SYSTEM = "mount -o remount,ro /system\n";
    private static final String REMOUNT_RW_SYSTEM = "mount -o remount,rw /system\n";

    // static variables
    private static Integer systemCount = 0;
    private static final Object systemRW = new Object();
    private static final int MAX_SU_CHECK = 5;
    // Counts su start attempts since the last success or cancel; since the test is checked++ < 5,
    // attempts 0 to 4 start a process and later calls only log until the count is reset.
    private static int checked = 0;
    // Holds at most two shells per mode, the "main" and "spare" slots, e.g. "main_su" and
    // "spare_sh"; a new entry for the same key replaces the old shell.
    private static final HashMap<String, lib3c_shell> shells = new HashMap<>();

    // instance variables
    private lib3c_shell current_shell;
    // Cleared once run or a failed remount has consumed it, so a non-null value in finalize means
    // the command never ran.
    private String command;
    private final ArrayList<String> all_output = new ArrayList<>();
    private boolean running = false;
    private boolean cancel = false;
    private boolean debug_output = true;
    private final boolean su;
    private OutputCallback outputCB;
    // When set, the library shortcuts in loadShell, run and runSystemRW are skipped in favour of a
    // real shell process.
    private boolean fallback;

    // Example: with su true and "main_su" ok but busy, the runner takes "spare_su", starting a new
    // spare only if that entry is missing or not ok.
    public lib3c_shell_runner(String command, boolean su)
    {
        this.command = command;
        this.su = su;
        String key = "main_" + (su ? "su" : "sh");
        synchronized (shells) {
            current_shell = shells.get(key);
            if (current_shell == null || !current_shell.ok()) {
                loadShell("main", su, true);
            } else if (current_shell.busy()) {
                current_shell = shells.get("spare_" + (su ? "su" : "sh"));
                if (current_shell == null || !current_shell.ok()) {
                    loadShell("spare", su, true);
                }
            }
        }
    }

    public lib3c_shell_runner()
    {
        this(null, lib3c_2.root_available);
    }

    public lib3c_shell_runner(boolean su)
    {
        this(null, su);
    }

    public lib3c_shell_runner(String command)
    {
        this(command, lib3c_2.root_available);
    }

    @Override
    protected void finalize() throws Throwable
    {
        // if it did not run, there is a bug somewhere
        if (command != null) {
            Log.e("3c.lib", "at_shell_runner never used to run command " + command);
        }

        super.finalize();
    }

    public lib3c_shell_runner fallback()
    {
        this.fallback = true;
        return this;
    }

    // A callback needs a real process, so a shell that is not ok is reloaded with quick false,
    // which skips the library-only path.
    public lib3c_shell_runner setOutputCallback(OutputCallback callback)
    {
        this.outputCB = callback;
        if (callback != null && current_shell != null && !current_shell.ok()) {
            loadShell(current_shell.slot, su, false);
        }
        return this;
    }

    // The cancel flag makes run drop its collected lines; for root it also resets the attempt
    // counter so the next loadShell may try su again.
    public void cancel()
    {
        cancel = true;

        // error
        if (su) {
            Log.w("3c.lib", "Destroying SU shell - " + running);
            checked = 0;
        } else {
            Log.w("3c.lib", "Destroying shell - " + running);
        }

        // destroy
        current_shell.kill();
    }

    public boolean isRunning()
    {
        return running;
    }

    // Returns the same list that run appends to, so later runs on this runner add to what the
    // caller holds.
    public ArrayList<String> getOutput()
    {
        synchronized (all_output) {
            return all_output;
        }
    }

    public int lastStatus()
    {
        if (current_shell != null) {
            return current_shell.lastStatus();
        } else {
            return -2;
        }
    }

    // Always replaces current_shell. The quick path (quick true, no callback, no fallback, su,
    // library OK) starts no process: it only records the slot, refreshes root_available from
    // haveRoot and returns without adding the shell to the map. Otherwise it starts a process,
    // within the su attempt limit, and registers it even if the start failed; the constructor
    // checks ok() before reusing it.
    private synchronized boolean loadShell(String slot, boolean su, boolean quick)
    {
        // Reload actual shell
        current_shell = new lib3c_shell();

        // if no callback, then used shared shell
        if (quick && outputCB == null && !fallback) {
            if (su) {
                // check if library is OK for su
                if (lib3c_2.isLibraryOK()) {
                    // use library service methods
                    current_shell.slot = slot;
                    lib3c_2.root_available = lib3c_2.haveRoot();
                    return lib3c_2.root_available;
                }
            }
        }

        if (su) {
            if (checked++ < MAX_SU_CHECK) {
                boolean available = lib3c_2.root_available;
                Log.w("3c.lib", "Loading SU shell - " + this);
                // The result of starting the su shell becomes the global root flag, so a failed
                // start also marks root as unavailable.
                lib3c_2.root_available = current_shell.start(slot, true);
                if (current_shell.ok()) {
                    checked = 0;
                }
            } else {
                Log.w("3c.lib", "Max attempt to load SU shell reached - ");
            }
        } else {
            Log.d("3c.lib", "Loading shell");
            current_shell.start(slot, false);
        }

        shells.put(slot + "_" + (su ? "su" : "sh"), current_shell);

        // Returned for both modes, so for a plain shell the result reflects root availability, not
        // whether the shell started.
        return lib3c_2.root_available;
    }

    public lib3c_shell_runner runSystemRW()
    {
        return runSystemRW(null, DEFAULT_TIMEOUT);
    }

    public lib3c_shell_runner runSystemRW(int timeout)
    {
        return runSystemRW(null, timeout);
    }

    public lib3c_shell_runner runSystemRW(lib3c_shell_runner_call action)
    {
        return runSystemRW(action, DEFAULT_TIMEOUT);
    }

    // When not in fallback and the library remount succeeds, the action or run goes through the
    // library and the library remounts read-only afterwards; otherwise the shell writes the
    // remount commands itself.
    public lib3c_shell_runner runSystemRW(lib3c_shell_runner_call action, int timeout)
    {
        // remount system RW
        if (fallback || !lib3c_2.remount("/system", true)) {
            boolean counted = false;
            try {
                // count the nesting level
                Integer count;
                synchronized (systemRW) {
                    count = ++systemCount;
                    counted = true;
                }

                // re-mount if it is the first
                if (count == 1) {
                    Log.w("3c.lib", "Mounting /system RW");
                } else {
                    Log.w("3c.lib", "Re-mounting /system RW");
                }

                if (!current_shell.ok()) {
                    loadShell(current_shell.slot, su, false);
                }

                // remount
                current_shell.write(REMOUNT_RW_SYSTEM);

                // run callback
                try {
                    if (action != null) {
                        action.call();
                    } else {
                        run(timeout);
                    }
                } catch (Throwable e) {
                    Log.w("3c.lib", "Failed to run SU callback", e);
                }

                // decrement nesting and remount RO if outer nesting level
                synchronized (systemRW) {
                    count = --systemCount;
                    counted = false;
                }
                // Example: outer call raises the count to 1 and an inner one to 2; the inner exit
                // leaves 1 with no remount, and the outer exit reaches 0 and remounts read-only.
                if (count == 0) {
                    Log.w("3c.lib", "Mounting /system RO");
                    current_shell.write(REMOUNT_RO_SYSTEM);
                }
            } catch (Exception e) {
                Log.e("3c.lib", "Failed to re-mount /system", e);
                // counted is true only between the increment and the decrement, so the counter is
                // undone exactly once and stays balanced.
                if (counted) {
                    synchronized (systemRW) {
                        --systemCount;
                    }
                }
                command = null;
            }
        } else {
            // run callback
            try {
                if (action != null) {
                    action.call();
                } else {
                    run(timeout);
                }
            } catch (Throwable e) {
                Log.w("3c.lib", "Failed to remount /system", e);
            }

            // release system
            lib3c_2.remount("/system", false);
        }

        // return instance
        return this;
    }

    public lib3c_shell_runner run()
    {
        return run(DEFAULT_TIMEOUT);
    }

    public lib3c_shell_runner setDebug(boolean debug)
    {
        debug_output = debug;
        return this;
    }

    public boolean isOK()
    {
        return current_shell.ok();
    }

    // On a write failure, a new shell is loaded without the quick path and the text is written
    // once more; a second failure is only logged.
    public lib3c_shell_runner send(String text)
    {
        try {
            current_shell.write(text);
        } catch (IOException e) {
            Log.e("3c.lib", "Failed to send text " + text);
            loadShell(current_shell.slot, su, false);
            try {
                current_shell.write(text);
            } catch (IOException e1) {
                Log.e("3c.lib", "Failed to send text " + text, e1);
            }
        }

        return this;
    }

    public lib3c_shell_runner receive(OutputCallback action)
    {
        try {
            current_shell.read(action);
        } catch (IOException e) {
            Log.e("3c.lib", "Failed to read from shell ", e);
        }

        return this;
    }

    // run command and get result
    public lib3c_shell_runner run(int timeout)
    {
        // if no callback, then used shared shell
        if (outputCB == null && !fallback && su) {
            running = true;
            ArrayList<String> res = lib3c_2.runScript(true, command);
            if (res != null) {
                all_output.addAll(res);
                running = false;
                command = null;
                return this;
            }
        }

        // serialize access to the shell
        synchronized (current_shell) {
            // initialize the actual loop
            running = true;

            // run actual command
            ArrayList<String> res = new ArrayList<>();
            try {
                // check if ended with new line
                if (command.length() > 0 && command.charAt(command.length() - 1) != '\n') {
                    command = command + "\n";
                }

                // in case it needs re-start, this check will do it for later
                if (!current_shell.ok()) {
                    loadShell(current_shell.slot, su, false);
                }

                // wait for result
                if (current_shell.ok()) {
                    Log.v("3c.lib", "Running cmd (" + su + "):" + command);
                    current_shell.write_read(command, res, timeout, debug_output & false, outputCB);
                }

                command = null;

                // copy result if not cancelled
                if (!cancel && res.size() != 0) {
                    synchronized (all_output) {
                        all_output.addAll(res);
                    }
                }
            } catch (Exception e) {
                // Output is kept only when the exception came before the command was cleared and
                // the command mentions "3c.jar"; either way the shell is killed and FAILED_RUN is
                // appended.
                if (command != null && command.contains("3c.jar") && res.size() != 0) {
                    // keep the output produced by the library jar
                    all_output.addAll(res);
                } else {
                    Log.e("3c.lib", "Failed to run command (" + su + ")", e);
                }
                current_shell.kill();
                all_output.add(FAILED_RUN);
            }

            Log.v("3c.lib", "Done running cmd (" + su + ")");
            running = false;
            command = null;
        }

        return this;
    }
}
