package lib3c.files.compressed;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import lib3c.files.lib3c_file_create;

/**
 * <p>A virtual GZIP file. As GZIP files cannot contain different entries, this
 * class adds dummy entries and types to be compatible with other kinds of
 * compressed file archives. It also keeps the input stream open,
 * wrapping the actual input stream in a compatible
 * at_compressed_file instance. As all the entries are dummy entries, this
 * ensures all the behavior is unified.</p>
 */
public class at_gzip_file implements at_compressed_file, Comparable<at_gzip_file> {
    private final String mGZipPath;
    private String mGZipName;
    private GZIPInputStream mGZipFile;
    private at_gzip_entry mGZipEntry;

    /**
     * <p>Create a new instance of at_gzip_archive, opening a GZIP archive
     * listing all its entries as dummy at_compressed_entry.</p>
     * @param gzipPath the full pathname to a GZIP archive file
     * @param inner_init true to initialize it in the constructor, false to let caller do it
     */
    public at_gzip_file(String gzipPath, boolean inner_init) {
        // Store names
        mGZipPath = gzipPath;
        // Only the last extension is stripped: "a.tar.gz" yields the entry name "a.tar".
        mGZipName = new File(gzipPath).getName();
        int idx = mGZipName.lastIndexOf('.');
        if (idx != -1)
            mGZipName = mGZipName.substring(0,idx);

        // Open
        try {
            // The stream is opened in the constructor and shared by every caller of
            // getInputStream(); if opening fails, mGZipFile stays null and isValid() is false.
            mGZipFile = new GZIPInputStream(lib3c_file_create.create(gzipPath).getInputStream());
            Log.v("3c.files","Opening single Input Stream for compressed file "+mGZipFile);

            if (inner_init) init();
        }
        catch (Exception e) {
            Log.e("3c.files","Failed to read TAR file from " + gzipPath, e);
            if (mGZipFile != null) {
                try {
                    Log.v("3c.files","Closing single Input Stream for compressed file "+mGZipFile);
                    mGZipFile.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
        }
    }

    /**
     * <p>Check if the underlying GZIP archive file exists and is valid</p>
     * @return true if the underlying GZIP archive file exists and is valid
     */
    @Override
    public boolean isValid() {
        return mGZipFile != null;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their paths are equal, which the cache relies on when
        // releasing.
        return (obj instanceof at_gzip_file) && compareTo((at_gzip_file) obj) == 0;
    }

    @Override
    public void init() {
        mGZipEntry = new at_gzip_entry(mGZipName);
    }

    @Override
    public String getPath() {
        return mGZipPath;
    }

    @Override
    public ArrayList<at_compressed_entry> getEntries() {
        ArrayList<at_compressed_entry> list = new ArrayList<>();
        // Before init() the list holds a single null.
        list.add(mGZipEntry);
        return list;
    }

    @Override
    public void close() {
        if (mGZipFile != null) {
            try {
                Log.v("3c.files","Closing single Input Stream for compressed file "+mGZipFile);
                mGZipFile.close();
            } catch (IOException e) {
                // ignore
            }
            mGZipFile = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public  int compareTo(at_gzip_file o) {
        if (o == null) return 1;
        return mGZipPath.compareTo(o.mGZipPath);
    }

    @Override
    public at_compressed_entry getEntry(String key) {
        // The archive root (empty or "/") has no entry, so it lists the single entry; any other
        // key names that entry.
        if (key == null || key.length() == 0 || key.equals("/")) return null;
        return mGZipEntry != null ? mGZipEntry : new at_gzip_entry(mGZipName);
    }

    @Override
    public InputStream getInputStream(at_compressed_entry entry) {
        Log.v("3c.files","Retrieving Input Stream for "+entry.getName()+" compressed file "+entry.getName()+": "+mGZipFile);
        if (!entry.getName().equals(mGZipEntry.getName()) || entry != mGZipEntry)
            Log.e("3c.files", "Different entry requested: " + entry.getName() + " vs " + mGZipEntry.getName() + " / " + entry + " vs " + mGZipEntry);

        try {
            // available() is used as a probe: it throws once the stream is closed, which triggers
            // the reopen below.
            mGZipFile.available();
        } catch (Exception e) {
            // Stream is no longer usable: close and re-open it
            Log.v("3c.files","Closing single Input Stream for "+entry+" compressed file "+entry.getName()+": "+mGZipFile);
            try {
                if (mGZipFile != null) mGZipFile.close();
            } catch (IOException e1) {
                // Not much to do, just go on
            }
            try {
                mGZipFile = new GZIPInputStream(lib3c_file_create.create(mGZipPath).getInputStream());
                Log.v("3c.files","Re-opening closed single Input Stream for compressed file "+entry.getName()+": "+mGZipFile);
            } catch (IOException e1) {
                Log.e("3c.files","Failed to re-open closed single Input Stream for compressed file "+entry.getName()+": "+mGZipFile, e1);
            }
        }

        Log.v("3c.files","Retrieving single Input Stream for compressed file "+entry.getName()+": "+mGZipFile);
        // The same stream object is returned on every call, so a second reader continues from
        // where the first one stopped.
        return mGZipFile;
    }
}
