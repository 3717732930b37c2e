package lib3c.os;

import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

import kotlin.jvm.internal.Reflection;

import lib3c.lib3c_2;

/**
 * A class for handling exceptions thru the native Android logging interface
 */
public class lib3c_android {
    private static Thread.UncaughtExceptionHandler mUEHandler;
    private static Thread.UncaughtExceptionHandler defaultUEH;
    private static String outputFile;
    private static String appVersion;

    /**
     * Load the exceptions handler
     *
     * @param fileName Name of report output file
     */
    public static void prepareCatcher(String fileName){
        outputFile = fileName;

        // Create path
        try {
            File parent = new File(outputFile).getParentFile();
            // A bare file name has no parent. The catch below turns that into a log line instead
            // of a failure.
            if (!parent.exists() && !parent.mkdirs())
                Log.e("3c.lib", "Failed to create directory structure for crash file");
        } catch (Throwable ex) {
            Log.e("3c.lib", "Failed to create path to crash file", ex);
        }

        // Create handler
        if(mUEHandler == null){
            // Runs once per process. Later calls only change outputFile, which the installed
            // handler reads at crash time.
            Log.w("3c.lib", "Loading exception handler onto file " + outputFile);
            // Kept before replacing it so the new handler can pass crashes on to the previous
            // default.
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            try {
                // Read once and stamped on every report header written afterwards.
                appVersion = lib3c_2.getAppContext().getPackageManager().getPackageInfo(lib3c_2.getAppContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersion = "undefined";
            }

            // The field is assigned only after this handler has been installed as the default.
            Thread.UncaughtExceptionHandler mUEHandler = (t, ex) -> {
                // The report is written before chaining, because the default handler normally ends
                // the process.
                logThrowable(ex, false);

                // Pass on to the default handler unless this exception is absorbed
                if (!shouldAbsorb(ex)) defaultUEH.uncaughtException(t, ex);
            };
            Thread.setDefaultUncaughtExceptionHandler(mUEHandler);
            lib3c_android.mUEHandler = mUEHandler;
        }
    }

    /**
     * Matches on the simple class name only, so a class with this name from any package is
     * absorbed: logged, but never passed to the default handler.
     */
    private static boolean shouldAbsorb(Throwable ex) {
        String cn = Reflection.getOrCreateKotlinClass(ex.getClass()).getSimpleName();
        // getSimpleName is null for anonymous classes, which are never absorbed.
        if (cn != null) {
            return "CannotDeliverBroadcastException".equals(cn);
        }
        return false;
    }

    /**
     * Log a text message
     *
     * @param text The text you want to log
     */
    public static void logDebugInformation(String text) {
        Log.d("3c.lib", "Info:" + text);

        // Needs prepareCatcher to have run first; until then the text reaches logcat only.
        if (outputFile == null) {
            Log.e("3c.lib", "Cannot log information, null output file!");
            return;
        }

        // The file is opened in append mode, so reports from earlier runs are kept.
        PrintWriter mPW = null;
        try {
            // Create writer
            mPW = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile, true)));

            // Get information
            mPW.println("Information report " + new Date().toLocaleString() + " - " + appVersion + " - " + text);

            mPW.println("------------");
            mPW.flush();
        } catch (Throwable e) {
            Log.e("3c.lib", "Failed to log debug information", e);
        } finally {
            // Close writer
            if (mPW != null) mPW.close();
        }
    }

    /**
     * Log a text message to specific log file
     *
     * @param fileName The file name where to write information
     * @param text The text you want to log
     */
    public static void logInformation(String fileName, String text) {
        // Create path
        File parent = new File(fileName).getParentFile();
        // parent is null for a bare file name, which then resolves against the process working
        // directory.
        if (parent != null && !parent.exists() && !parent.mkdirs())
            Log.e("3c.lib", "Failed to create log directory");

        PrintWriter mPW = null;
        try {
            // Create writer
            mPW = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName, true)));

            // Get information
            mPW.println(new Date().toLocaleString() + " - " + text);
            mPW.flush();
        } catch (Throwable e) {
            Log.e("3c.lib", "Failed to log information", e);
        } finally {
            // Close
            if (mPW != null) mPW.close();
        }
    }

    /**
     * Log a throwable
     *
     * @param ex The throwable to log
     */
    public static void logThrowable(Throwable ex) {
        // Callers of this entry always get the "Internal crash report" header; only the installed
        // handler passes false.
        logThrowable(ex, true);
    }

    /**
     * internal only picks the header; it has no effect on whether the exception is passed on.
     */
    @SuppressWarnings("JavadocReference")
    private static void logThrowable(Throwable ex, boolean internal) {
        // log locally
        Log.e("3c.lib", "Received uncaught exception", ex);

        if (outputFile == null) {
            Log.e("3c.lib", "Cannot log exception, null output file!");
            return;
        }

        try {
            // Make sure path exists
            File parent = new File(outputFile).getParentFile();
            // The mkdirs result is ignored. A missing directory surfaces as an exception from
            // FileOutputStream, which is caught and logged below.
            if (parent != null)
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();

            // Create writer
            PrintWriter mPW = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile, true)));

            // Get report
            if (internal) {
                // Write header for internal reports
                mPW.println("Internal crash report " + new Date().toLocaleString() + " - " + appVersion);
                mPW.println("---------------------");
            } else {
                // Write header for uncaught exception reports
                mPW.println("Crash report " + new Date().toLocaleString() + " - " + appVersion);
                mPW.println("------------");
            }
            ex.printStackTrace(mPW);
            if (ex.getCause() != null) {
                mPW.println("-= Caused by =-");
                ex.getCause().printStackTrace(mPW);
            }
            mPW.println("------------");
            mPW.flush();
            mPW.close();
        } catch(Throwable e) {
            Log.e("3c.lib", "Failed to log application error", e);
        }
        // Logged even when writing the file failed.
        Log.i("3c.lib", "Finished logging uncaught exception");
    }
}
