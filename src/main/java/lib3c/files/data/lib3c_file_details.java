package lib3c.files.data;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

import lib3c.files.ilib3c_file;

/**
 * Cached details (size, date, owner, permissions, preview) of files
 */
public class lib3c_file_details {
    public long modified;
    public long size;
    public boolean updated;
    public String owner;
    public String permissions;
    public Bitmap preview;
    protected static final lib3c_file_map<lib3c_file_details> mData = new lib3c_file_map<>();

    /**
     * Clear all file details caches
     */
    public static void clearCache() {
        mData.clear();
    }

    /**
     * Check if we have a details structure for that file in our cache
     *
     * @param file the file to look for
     * @return true if the cache holds details for the file
     */
    public static boolean contains(ilib3c_file file) {
        return file.isContained(mData);
    }

    /**
     * Remove the file details for a given file, it's children and it's parents
     *
     * @param file the file whose details are removed
     */
    public static void removeFileDetails(ilib3c_file file) {
        // Remove the file and all its parents
        if (file == null) return;
        // Every ancestor is dropped as well, walking up until getParentFile returns null at the
        // root.
        ilib3c_file current = file;
        while (current != null) {
            mData.remove(current);
            current = current.getParentFile();
        }

        // Then, for a directory, every cached entry it is the parent of is dropped. This scans the
        // whole key set.
        if (file.isDirectory()) {
            // Remove children from cache
            synchronized (mData) {
                Iterator<ilib3c_file> it = mData.keySet().iterator();
                while (it.hasNext()) {
                    ilib3c_file tmp = it.next();
                    // Removing through the iterator keeps the iteration valid; calling mData.remove
                    // here would throw ConcurrentModificationException.
                    if (file.isParent(tmp)) {
                        // Remove it completely
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * An entry equal to this file is reused as the key, so older details for the same file are
     * replaced.
     */
    public void addFileDetails(ilib3c_file file) {
        mData.put(file, this);
    }

    /**
     * Find a match for a file in the cache, if it exists
     *
     * @param file the file to search for
     * @return the cached details, or null if none were found
     */
    public static lib3c_file_details findFileDetails(ilib3c_file file) {
        // The lookup iterates the key set, so a put or remove from another thread can throw. It
        // retries once, then returns null, the same as a cache miss.
        try {
            return mData.get(file);
        } catch (ConcurrentModificationException e) {
            try {
                // Retry once after a concurrent modification
                return mData.get(file);
            } catch (ConcurrentModificationException ex) {
                Log.d("3c.files", "Failed to get file details for " + file.getName());
                return null;
            }
        }
    }

}
