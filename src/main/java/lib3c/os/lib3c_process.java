/*
 * Wraps a started Process and keeps its three streams from construction, so kill can close them
 * even after it has dropped the process reference. kill destroys the process and closes every
 * stream; waitFor blocks for the exit status and, when waiting fails, kills the process and
 * returns 255.
 */
package lib3c.os;

import android.util.Log;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A system process that is able to clean up its file descriptors
 */
@SuppressWarnings("unused")
public class lib3c_process {
    /**
     * Captured once in the constructor; the getters return these same objects, so callers and kill
     * share them.
     */
    private final OutputStream outStream;
    private final InputStream inStream;
    private final InputStream errStream;
    private Process nativeProcess;

    lib3c_process(Process process) {
        nativeProcess = process;
        outStream = nativeProcess.getOutputStream();
        inStream = nativeProcess.getInputStream();
        errStream = nativeProcess.getErrorStream();
        Log.w("3c.lib", "Registered debug process " + nativeProcess);
    }

    public OutputStream getOutputStream() {
        return outStream;
    }

    public InputStream getErrorStream() {
        return errStream;
    }

    public InputStream getInputStream() {
        return inStream;
    }

    /**
     * A second call skips destroy because nativeProcess is null, but still closes the streams
     * again, with any exception swallowed by silentClose.
     */
    public void kill() {
        if (nativeProcess != null) {
            // Kill native process
            try {
                Log.w("3c.lib", "Terminating process " + nativeProcess);
                if (nativeProcess != null) nativeProcess.destroy();
            } catch (Throwable e) {
                Log.e("3c.lib", "Failed terminating process " + nativeProcess);
            }

            // Unregister this file stream
            nativeProcess = null;
        }

        // Close file descriptors explicitly to make sure they are closed
        silentClose(getInputStream());
        silentClose(getOutputStream());
        silentClose(getErrorStream());
    }

    private void silentClose(Closeable stream) {
        try {
            stream.close();
        } catch (Exception ignored) {
        }
    }

    public int waitFor() {
        int status = 255; // Returned when there is no process or waiting failed
        if (nativeProcess != null) {
            try {
                status = nativeProcess.waitFor();
            } catch (Throwable ex) {
                Log.w("3c.lib", "Error waiting for native process to end", ex);
                // After this kill nativeProcess is null, so any later waitFor returns 255 at once.
                kill();
            }
        }
        return status;
    }
}
