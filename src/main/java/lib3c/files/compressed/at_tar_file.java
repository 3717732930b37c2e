/*
 * Lists and reads a TAR archive, gzip-compressed or plain, through one shared at_tar_input_stream.
 * init() makes a single pass over the headers, collecting an at_tar_entry per header plus
 * synthetic entries for parent directories that have no header of their own. For each header it
 * also records the byte count read up to that header. getInputStream() uses that count to reuse
 * the stream when the wanted entry still lies ahead, or to reopen and skip when the stream has
 * already passed it. mZEs and mPositions are parallel, and init() must run before getEntries() or
 * getInputStream() return anything useful.
 */
package lib3c.files.compressed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import lib3c.files.lib3c_file_create;

import org.xeustechnologies.jtar.TarEntry;

/**
 * <p>A TAR file wrapper to access its entries and extract them, read-only.
 * This class handles basic TAR files, optionally GZIP-compressed. It uses the
 * JTar library.</p>
 */
public class at_tar_file implements at_compressed_file, Comparable<at_tar_file> {
    /**
     * The one stream used both for listing and for every entry read; isValid() reports whether it
     * is non-null.
     */
    private at_tar_input_stream mTarFile;
    private final String mTarPath;
    /**
     * Header entries in archive order, followed by the synthetic directory entries; index i
     * matches index i of mPositions.
     */
    private final ArrayList<at_compressed_entry> mZEs = new ArrayList<>();
    /**
     * Remembers which opening succeeded, so getInputStream() reopens the file with the same
     * decoding.
     */
    private boolean tarGZ = false;
    /**
     * Byte count read before each entry's header, taken from getBytesRead(), used as the skip
     * target on reopen.
     */
    private final ArrayList<Long> mPositions = new ArrayList<>();

    /**
     * <p>Create a new instance of at_tar_file, opening a TAR file listing all
     * its entries as at_tar_entry.</p>
     * @param tarPath the full pathname to a TAR (.tar) file
     * @param inner_init true to initialize it in the constructor, false to let caller do it
     */
    public at_tar_file(String tarPath, boolean inner_init) {
        mTarPath = tarPath;
        // Always try GZIP first, falling back to plain TAR
        tarGZ = true;

        // Held separately so it can be closed when GZIPInputStream rejects it.
        InputStream raw = null;
        try {
            Log.w("3c.files","Loading tar from: "+tarPath + " / "+tarGZ);
            raw = lib3c_file_create.create(tarPath).getInputStream();
            // GZIPInputStream reads the gzip header in its constructor, so a plain TAR throws here
            // and falls through to the catch.
            mTarFile = new at_tar_input_stream(tarGZ ?
                    new GZIPInputStream(raw) :
                    raw);
        } catch (Exception e) {
            if (raw != null) {
                try {
                    raw.close();
                } catch (IOException ignored) {
                    // Ignore
                }
            }
            try {
                tarGZ = false;
                Log.w("3c.files","Loading tar (not gz) from: "+mTarPath);
                // A fresh stream is needed because the gzip probe already consumed bytes from the
                // first one.
                mTarFile = new at_tar_input_stream(lib3c_file_create.create(mTarPath).getInputStream());
            } catch (Exception e2) {
                Log.e("3c.files","Failed to read TAR file from " + tarPath, e2);
                if (mTarFile != null) {
                    try {
                        mTarFile.closeTAR();
                    } catch (IOException e1) {
                        // Ignore
                    }
                }
                return;
            }
        }

        // getCompressedFile passes false and calls init() itself after leaving its lock.
        try {
            if (inner_init) init();
        }
        catch (Exception e) {
            Log.e("3c.files","Failed to read TAR file from " + tarPath, e);
            if (mTarFile != null) {
                try {
                    mTarFile.closeTAR();
                } catch (IOException e1) {
                    // Ignore
                }
            }
        }
    }

    /**
     * <p>Check if the underlying TAR file exists and is valid</p>
     * @return true if the underlying TAR file exists and is valid
     */
    @Override
    public boolean isValid() {
        return mTarFile != null;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof at_tar_file) && compareTo((at_tar_file) obj) == 0;
    }

    @Override
    public void init() {
        // Once any entry is listed, later calls do nothing, so the lists are never filled twice.
        if (mTarFile != null && mZEs.size() == 0) {
            TarEntry entry;
            long left_offset = 0;
            at_tar_entry last_z = null;
            at_tar_entry entry_z;
            String last_entry_name = null;
            // non_cached_dirs holds parents seen only inside paths, to be added as synthetic
            // entries after the scan; dirs holds every directory known so far.
            ArrayList<String> non_cached_dirs = new ArrayList<>();
            ArrayList<String> dirs = new ArrayList<>();

            Log.w("3c.files","Init from tar file: "+mTarPath);
            try {
                while ((entry = mTarFile.getNextEntry()) != null) {
                    // Skip current folder
                    if (entry.getName().equals(".") || entry.getName().equals("./"))
                        continue;

                    // A duplicate of the previous entry replaces it
                    if (last_entry_name != null && last_entry_name.equals(entry.getName())) {
                        // Dropping the previous entry and its last position keeps both lists
                        // aligned; only back-to-back duplicates are caught.
                        mZEs.remove(last_z);
                        mPositions.remove(mPositions.size() - 1);
                    }

                    if (entry.isDirectory()) {
                        String d_name = entry.getName();
                        if (!d_name.endsWith("/"))
                            d_name = d_name + "/";

                        if (!dirs.contains(d_name)) {
                            Log.d("3c.files", "Found existing directory " + d_name);
                            dirs.add(d_name);
                        }
                        else {
                            // A directory header arriving after its name was inferred from a child
                            // path clears the pending synthetic entry, so it is not listed twice.
                            Log.d("3c.files", "Removing missing directory " + d_name);
                            non_cached_dirs.remove(d_name);
                        }
                    }

                    // Check parent directories
                    String tmp = entry.getName();
                    // For "a/b/c.txt" the loop yields "a/b/" (slash at 3), then "a/" (slash at 1),
                    // then stops when lastIndexOf returns -1; for a directory "a/b/" the first
                    // parent is the name itself, already in dirs.
                    int i = tmp.lastIndexOf('/');
                    while (i != -1) {
                        String parent = tmp.substring(0,i+1);
                        i--;
                        i = tmp.lastIndexOf('/', i);
                        if (!non_cached_dirs.contains(parent)) {
                            if (!dirs.contains(parent)) {
                                Log.d("3c.files", "Found missing directory " + parent);
                                dirs.add(parent);
                                non_cached_dirs.add(parent);
                            }
                        }
                    }

                    entry_z = new at_tar_entry(entry);
                    mZEs.add(entry_z);
                    last_z = entry_z;
                    last_entry_name = entry.getName();

                    mPositions.add(left_offset);
                    // getBytesRead() closes the current entry first, skipping its unread data, so
                    // the count lands on the next header.
                    left_offset = mTarFile.getBytesRead();
                }

                // Synthetic entries carry only a name, so their size and time read as 0.
                int i = 0, count = non_cached_dirs.size();
                while (i < count) {
                    String parent = non_cached_dirs.get(i);
                    entry_z = new at_tar_entry(parent);
                    mZEs.add(entry_z);
                    // Non-cached parent folders all get the final offset
                    mPositions.add(left_offset);
                    i++;
                }
                Log.v("3c.files","Stored " + mPositions.size()+" positions for "+mZEs.size()+" entries");
            } catch (IOException e) {
                Log.e("3c.files","Failed to parse tar file", e);
            }
        }
    }

    @Override
    public String getPath() {
        return mTarPath;
    }

    @Override
    public ArrayList<at_compressed_entry> getEntries() {
        // The live list is returned, not a copy.
        return mZEs;
    }

    @Override
    public void close() {
        if (mTarFile != null) {
            try {
                // closeTAR() is needed because close() on this stream does nothing.
                mTarFile.closeTAR();
            } catch (IOException e) {
                // Ignore
            }
            mTarFile = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public int compareTo(at_tar_file o) {
        if (o == null) return 1;
        // equals() is built on this, so two instances for the same path compare equal, which is
        // what releaseCompressedFile's match relies on.
        return mTarPath.compareTo(o.mTarPath);
    }

    @Override
    public at_compressed_entry getEntry(String key) {
        // Returns the first exact name match; synthetic directory names always end in '/'.
        for (int i = 0, count = mZEs.size(); i < count; i++) {
            if (mZEs.get(i).getName().equals(key))
                return mZEs.get(i);
        }
        return null;
    }

    @Override
    public InputStream getInputStream(at_compressed_entry entry) {
        try {
            if (entry != null) {
                int count = mZEs.size();
                // If the lists disagree, no repositioning happens and the scan below starts
                // wherever the stream is.
                if (mPositions.size() == count) {
                    for (int i = 0; i < count; i++) {
                        // at_tar_entry does not override equals, so the argument must be an
                        // instance taken from this file's own list.
                        if (mZEs.get(i).equals(entry)) {
                            // If the stream is at byte 3072 and the entry starts at 1536, it
                            // reopens and skips 1536; if the stream is at or before the offset, a
                            // forward scan is enough.
                            if (mTarFile.getBytesRead() > mPositions.get(i)) {
                                // We are in offset of a file before the current one
                                // => we need to re-open the file, so we have a "pure" stream
                                try {
                                    mTarFile.closeTAR();
                                } catch (IOException e1) {
                                    // Ignore
                                }
                                mTarFile = new at_tar_input_stream(tarGZ?
                                        new GZIPInputStream(lib3c_file_create.create(mTarPath).getInputStream()):
                                        lib3c_file_create.create(mTarPath).getInputStream());
                                // And now to skip to the offset of the wanted file
                                mTarFile.skip(mPositions.get(i));
                            }
                            break;
                        }
                    }
                }
                else {
                    Log.e("3c.files","Cannot check TAR entry position for " + entry.getName() + " because " + mPositions.size() + " != " + count);
                }

                TarEntry res;
                // Reads headers forward until one matches both the wrapped TarEntry and the size.
                while ((res = mTarFile.getNextEntry()) != null) {
                    if (res.equals(((at_tar_entry) entry).getEntry()) && res.getSize() == entry.getSize())
                        return mTarFile;
                }
            }
            else {
                Log.w("3c.files", "No input stream for NULL tar entry " + mTarPath);
                return mTarFile;
            }
        } catch (IOException e) {
            Log.e("3c.files","Failed to get input stream for tar entry " + entry.getName(), e);
        }
        // Reached when no header matched before the end or reading failed.
        Log.w("3c.files","Could not find entry " + entry.getName() + " in " + mTarPath);
        return null;
    }
}
