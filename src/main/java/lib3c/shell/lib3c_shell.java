/*
 * Drives one long-lived shell process, su or sh, through its stdin, stdout and stderr. start first
 * launches the binary with only an exit command, to check that it exits with status 0. It then
 * launches the process that is kept for later use. write_read sends a command plus an echo of a
 * marker carrying the command's exit status, then collects output lines until the marker arrives
 * or the wait runs out. read gives non-blocking raw reads of whatever is already buffered. start
 * and write_read are synchronized on the instance, and busy is true while write_read runs.
 */
package lib3c.shell;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import lib3c.lib3c_utils;
import lib3c.os.lib3c_os;
import lib3c.os.lib3c_process;

public class lib3c_shell {
    public static final String SU_SHELL_OK = "SU_SHELL_OK";
    /**
     * A single newline, written to stdin while waiting for output.
     */
    private static final byte[] SU_SHELL_PING = new byte[] { (byte) '\n' };

    private lib3c_process su_process;
    private OutputStream su_in;
    private BufferedReader su_out;
    private BufferedReader su_err;

    /**
     * Exit status of the last write_read command, or -1 when its marker never arrived.
     */
    private int retValue;

    String slot;
    private boolean busy;

    public lib3c_shell() {
    }

    public void kill() {
        if (su_process != null) {
            su_process.kill();
            su_process = null;
        }
        this.su_in = null;
        this.su_out = null;
        this.su_err = null;
    }

    public boolean ok() {
        return su_process != null;
    }

    public boolean busy() {
        return busy;
    }

    int lastStatus() {
        return retValue;
    }

    public synchronized boolean start(String slot, boolean force_as_root) {
        // A shell that is already running is kept and reported as started, and slot is not
        // changed.
        if (!ok()) {
            this.slot = slot;
            try {
                String su = (force_as_root) ? "su" : "sh";
                String path = lib3c_utils.findBinary(su);

                if (path != null) {
                    // Verify the shell can be started
                    this.su_process = lib3c_os.exec(path);
                    this.su_in = su_process.getOutputStream();
                    // The probe shell gets only exit, so waitFor returns its status. Status 1 is
                    // logged as refused access, and other nonzero codes are logged as no root when
                    // su was requested.
                    this.write("exit\n");
                    this.su_in.flush();

                    int exit_status = su_process.waitFor();
                    if (exit_status != 0) {
                        if (exit_status == 1) {
                            Log.w("3c.lib", su + " access refused!");
                        } else if (force_as_root){
                            Log.w("3c.lib", "Non-rooted device!");
                        }

                        kill();
                        this.su_process = null;
                    } else {
                        // A second process is launched because the probe has already exited; only
                        // this one gets reader streams.
                        this.su_process = lib3c_os.exec(path);
                        this.su_in = su_process.getOutputStream();
                        Log.v("3c.lib", "Starting new " + (force_as_root ? "SU " : "") + "shell");
                        this.su_out = new BufferedReader(new InputStreamReader(su_process.getInputStream()), 2048);
                        this.su_err = new BufferedReader(new InputStreamReader(su_process.getErrorStream()), 128);

                        Log.i("3c.lib", "Loaded " + su + " shell " + ok());
                    }
                } else {
                    Log.w("3c.lib", su + " binary not found, non-rooted device!");
                }
            } catch (Exception e) {
                Log.e("3c.lib", "Cannot start " + (force_as_root ? "root" : "user") + " shell!", e);
                kill();
            }
        }
        return ok();
    }

    public void write(String cmd) throws IOException {
        if (this.su_in != null) {
            this.su_in.write(cmd.getBytes());
            this.su_in.flush();
        }
    }


    public void read(lib3c_shell_runner.OutputCallback cb) throws IOException {
        // The ready() check keeps each read from blocking, and each stream gives at most 4096
        // characters per call.
        if (this.su_out != null && this.su_out.ready()) {
            char[] buffer = new char[4096];
            int read = this.su_out.read(buffer);
            String val = new String(buffer).substring(0, read);
            Log.d("3c.lib", "out:" + val);
            if (cb != null) cb.onReceive(val);
        }

        //need to read the error stream too
        //as it can cause program hangs if command fails to execute
        //eg if command executed does not exist
        if (this.su_err != null && this.su_err.ready()) {
            char[] buffer = new char[4096];
            int read = this.su_err.read(buffer);
            String val = new String(buffer).substring(0, read);
            Log.d("3c.lib", "err:" + val);
            if (cb != null) cb.onReceive(val);
        }
    }

    synchronized void write_read(String write, ArrayList<String> results, int timeout, boolean debug, lib3c_shell_runner.OutputCallback cb) throws Exception {
        busy = true;
        if (write != null)
            this.write(write);
        // The echo prints an empty line, then SU_SHELL_OK: followed by $?, the exit status of the
        // command just written.
        this.write("echo \"\n" + SU_SHELL_OK + ":$?\"\n");
        this.flush();

        // Wait for reply or time-out
        int max_wait = timeout;
        // A negative timeout waits as long as its absolute value but never throws; see the check
        // after the loop.
        if (max_wait < 0) {
            max_wait = -max_wait;
        }

        boolean marker = false;
        // Each idle pass sleeps 100 ms. With timeout 500, max_wait goes 500, 400, 300, 200, 100,
        // 0, -100, so about six sleeps pass before the loop gives up.
        while (max_wait >= 0) {
            if (this.su_out.ready()) {
                String line = this.su_out.readLine();
                // SU_SHELL_OK: is 12 characters, so SU_SHELL_OK:0 has length 13 and substring(12)
                // yields 0. When no output lines were collected, the status is taken as 0.
                if (line.startsWith(SU_SHELL_OK) && line.length() > 12) {
                    marker = true;
                    if (results.size() > 0) {
                        retValue = Integer.parseInt(line.substring(12));
                        if (debug) Log.d("3c.lib", "status:" + retValue);
                    } else {
                        retValue = 0;
                    }
                    break;
                } else {
                    if (debug && (write == null || !write.contains(" dummy")))
                        Log.d("3c.lib", "out:" + line);
                    if (cb != null)
                        cb.onReceive(line);
                    results.add(line);
                }
            } else {
                // Ping the shell while waiting for output
                if (write == null || results.size() != 0) {
                    this.su_in.write(SU_SHELL_PING, 0, 1);
                }
                SystemClock.sleep(100);
                // A zero timeout waits indefinitely
                if (timeout != 0) max_wait -= 100;
            }
        }
        // Only a positive timeout raises the time-out. With zero the loop does not end until the
        // marker arrives. A negative timeout returns the collected lines with status -1.
        if (!marker) {
            retValue = -1;
            if (timeout > 0) {
                throw new IOException("Time-out");
            }
        }

        // Remove trailing empty line
        if (results.size() != 0 && results.get(results.size() - 1).equals("")) {
            results.remove(results.size() - 1);
        }

        //need to read the error stream too
        //as it can cause program hangs if command fails to execute
        //eg if command executed does not exist
        while (this.su_err.ready()) {
            String line = this.su_err.readLine();
            if (line != null && line.length() != 0) {
                if (cb != null)
                    cb.onReceive(line);
                results.add(line);
                if (debug) Log.d("3c.lib", "err:" + line);
            }
        }
        busy = false;
    }

    private void flush() throws IOException {
        if (this.su_in != null) {
            this.su_in.flush();
        }
    }
}
