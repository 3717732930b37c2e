package lib3c.files.compressed;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;

/**
 * <p>A simple cache of open compressed files, so we don't perform
 * using them, in excess. Since opening a compressed file and reading its
 * metadata can be expensive, ensure each compressed file is opened only
 * once by caching all the opened compressed files.</p>
 */
public class at_compressed_files {
    /**
     * The lists are parallel: index i in mLockCount is the reference count of the file at index i
     * here, and mStamps the archive's time and size when opened, so every add or remove must touch
     * all of them.
     */
    private final static ArrayList<at_compressed_file> mZipFiles = new ArrayList<>();
    private final static ArrayList<Integer> mLockCount = new ArrayList<>();
    private final static ArrayList<Long> mStamps = new ArrayList<>();

    // changes when the archive file is rewritten
    private static long getStamp(String zipPath) {
        ilib3c_file file = lib3c_file_create.create(zipPath);
        return file.lastModified() * 31 + file.length();
    }

    /**
     * <p>Get or create a cached compressed file of the given pathname. This
     * method will open the compressed file and read all its entries the
     * first time it is called.</p>
     * @param zipPath the full path name of the zip file to open
     * @return an instance of at_compressed_file
     */
    public static at_compressed_file getCompressedFile(String zipPath) {
        // Only a doubled trailing slash is trimmed, and only by one character: "a.zip//" becomes
        // "a.zip/", while "a.zip/" is kept as is.
        if (zipPath.endsWith("//")) // Remove final slashes
            zipPath = zipPath.substring(0,zipPath.length() - 1);

        at_compressed_file z;
        // mLockCount is the lock for all lists; lookup, insertion and the null purge must all
        // happen under it.
        synchronized (mLockCount) {
            long stamp = getStamp(zipPath);
            int count = mZipFiles.size();
            for (int i = 0; i < count; i++) {
                z = mZipFiles.get(i);
                if (z != null && z.getPath().equals(zipPath) && mStamps.get(i) != stamp) {
                    // The archive was rewritten since it was read: drop the stale instance
                    z = null;
                    mZipFiles.set(i, null);
                }
                if (z != null) {
                    if (z.getPath().equals(zipPath)) {
                        // Current lock count
                        int locks = mLockCount.get(i);
                        mLockCount.set(i, locks + 1);
                        return z;
                    }
                }
                else {
                    // Null slots are purged in place; decrementing count and i keeps the scan on
                    // the element that shifted into slot i.
                    mLockCount.remove(i);
                    mZipFiles.remove(i);
                    mStamps.remove(i);
                    count--;
                    i--;
                }
            }

            // create new zip file
            String lc = zipPath.toLowerCase(Locale.getDefault());
            // The type is chosen only from the lowercased suffix; an unknown suffix is opened as
            // zip.
            if (lc.endsWith(".zip")) {
                z = new at_zip_file(zipPath, false);
            }
            else if (lc.endsWith(".tar") || lc.endsWith(".tar.a") || lc.endsWith(".tar.gz") ||
                     lc.endsWith(".win") || lc.endsWith(".win000") || lc.endsWith(".win001") || lc.endsWith(".win002")) {
                // ".tar.gz" goes to the tar reader, which tries GZIP first and falls back to plain
                // TAR.
                z = new at_tar_file(zipPath, false);
            }
            else if (lc.endsWith(".gzip") || lc.endsWith(".gz")) {
                z = new at_gzip_file(zipPath, false);
            }
            else {
                // Default to zip
                z = new at_zip_file(zipPath, false);
            }
            // The new file is cached with count 1 before init() runs, so a concurrent caller with
            // the same path gets this instance, possibly before its entries are read.
            mZipFiles.add(z);
            mLockCount.add(1);
            mStamps.add(stamp);
        }

        // init() runs outside the lock so a slow archive read does not block other callers; a
        // failure is only logged and the instance is still returned and cached.
        try {
            z.init();
        }
        catch(Throwable e) {
            Log.w("3c.files","Failed to read ZIP", e);
        }

        Log.d("3c.files","Returned new compressed file " + zipPath + " - " + z);
        return z;
    }

    /**
     * <p>Release a compressed file. This decrements a reference counter, and
     * when it reaches zero, close the compressed file and remove it from
     * the cache.</p>
     * @param out the cached compressed file to release
     */
    public static void releaseCompressedFile(at_compressed_file out) {
        // Matching uses equals(), which for gzip and tar files compares paths, so releasing any
        // instance with the same path decrements the cached one.
        synchronized (mLockCount) {
            int count = mZipFiles.size();
            for (int i = 0; i < count; i++) {
                at_compressed_file z = mZipFiles.get(i);
                if (z != null) {
                    if (z.equals(out)) {
                        // update lock count
                        int locks = mLockCount.get(i) - 1;
                        // At zero the file is dropped from the cache before it is closed; later
                        // gets for this path open a fresh instance.
                        if (locks == 0) {
                            // remove from file array
                            mZipFiles.remove(i);
                            mLockCount.remove(i);
                            mStamps.remove(i);
                            Log.d("3c.files", "Removing ZipFile " + out.getPath() + " - " + out + " remaining " + mZipFiles.size());
                            out.close();
                        } else {
                            // update lock count
                            mLockCount.set(i, locks);
                        }
                        break;
                    }
                }
                else {
                    mLockCount.remove(i);
                    mStamps.remove(i);
                    // The post-decrement keeps the loop on the element that moved into slot i.
                    mZipFiles.remove(i--);
                    count--;
                }
            }
        }
    }
}
