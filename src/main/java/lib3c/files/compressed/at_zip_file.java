package lib3c.files.compressed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;
import lib3c.lib3c_utils;

/**
 * A zip file from the file manager.
 * Initialized on demand through init(), so its contents are only
 * enumerated when needed.
 */
public class at_zip_file  implements at_compressed_file, Comparable<at_zip_file>
{
    /**
     * Exactly one of mZipFile and mZipInput is set for a readable archive; paths starting with "/"
     * use random-access ZipFile, all others a forward-only stream.
     */
    private String                           mZipPath  = null;
    private ZipFile                          mZipFile  = null;
    private ZipInputStream                   mZipInput = null;
    private Charset                          mCharset  = null;
    /**
     * Filled only by init(); an empty list is what init treats as not yet loaded.
     */
    private ArrayList<at_compressed_entry>   mZEs      = new ArrayList<>();

    
    /**
     * Create a zip object from the specified path and decide whether or not to initialize
     * @param zipPath the file path to create the ZIP file object for
     * @param init should we try to initialize the ZIPfile or not
     * @param code character set encoding to use
     */
    at_zip_file(String zipPath, boolean init, Charset code)
    {
        // save path
        mZipPath = zipPath;
        mCharset = code;
        
        try 
        {
            // Only absolute file paths can be opened as ZipFile; anything else goes through
            // lib3c_file_create and is read as a stream.
            if (zipPath.startsWith("/")) {
                // The charset-taking constructors exist only from API 24, so older devices always
                // decode names with the default.
                if (lib3c_utils.isMinAPI(24)) {
                    // Sets the encoding
                    mZipFile = new ZipFile(zipPath, code);
                } else {
                    // Can't do this for older API
                    mZipFile = new ZipFile(zipPath);
                }
            } else {
                ilib3c_file file = lib3c_file_create.create(zipPath);
                Log.w("3c.files", "Trying to access ZIP from content provider " + zipPath + " = " + file + " / " + file.isValid());
                if (file.isValid()) {
                    InputStream is = file.getInputStream();
                    if (is != null) {
                        if (lib3c_utils.isMinAPI(24)) {
                            mZipInput = new ZipInputStream(is, code);
                        } else {
                            mZipInput = new ZipInputStream(is);
                        }
                        // For a stream, init runs here and again below; the second call returns at
                        // once because mZEs is no longer empty, unless the archive had no entries.
                        if (init)
                            init();
                    }
                }
            }
            
            // initialize list of zip file entries
            if (init)
                init();
        }
        catch (Exception e)
        {
            Log.w("3c.files", "Failed to read ZIP file from " + zipPath, e);
            
            // Only the ZipFile is closed on failure; it is dropped, so isValid() reports false
            // afterwards.
            if (mZipFile != null) {
                try {mZipFile.close();} catch (IOException e1) {}
                mZipFile = null;
            }
        }
    }

    /**
     * Create a zip object from the specified path and automatically initialize
     * @param zipPath the file path to create the ZIP file object for
     */
    public at_zip_file(String zipPath)
    {
        // Delegates with init true, so entries are read immediately using UTF-8.
        this(zipPath, true);
    }

    /**
     * Create a zip object from the specified path and decide whether or not to initialize
     * @param zipPath the file path to create the ZIP file object for
     * @param init should we try to initialize the ZIPfile or not
     */
    at_zip_file(String zipPath, boolean init)
    {
        this(zipPath, init, lib3c_utils.standardUTF8());
    }
    
    /* (non-Javadoc)
     * @see lib3c.files.compressed.at_compressed_file#isValid()
     */
    @Override
    public boolean isValid()
    {
        // Reports only that a source was opened, not that its entries could be read.
        return mZipFile != null || mZipInput != null;
    }    
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object another)
    {
        // Equality follows compareTo, so two instances for the same path are equal regardless of
        // their state.
        return another instanceof at_zip_file && compareTo((at_zip_file)another) == 0;
    }
    
    /* (non-Javadoc)
     * @see lib3c.files.compressed.at_compressed_file#init()
     */
    @Override
    public void init()
    {
        init(true);
    }
    
    /**
     * Init the ZIPfile so that we can read its content
     * @param allowRetry should we allow encoding fallback?
     * @return true if successful
     */
    public boolean init(boolean allowRetry)
    {
        // already loaded?
        if ((mZipFile == null && mZipInput == null) || mZEs.size() != 0)
            return true;
        
        // paths collects parent folders first seen through a file entry; empty collects every
        // folder name already known, explicit or derived.
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> empty = new ArrayList<>();
        
        try 
        {
            if (mZipFile != null) {
                for (Enumeration<? extends ZipEntry> entries = mZipFile.entries(); entries.hasMoreElements();)
                {
                    ZipEntry zipEntry =  entries.nextElement();
                    // keep directory entries, but only once
                    if (!zipEntry.isDirectory() || !empty.contains(zipEntry.getName()))
                        mZEs.add(new at_zip_entry(zipEntry));
                    if (zipEntry.isDirectory())
                        empty.add(zipEntry.getName());
                    
                    // add missing dirs
                    String path = zipEntry.getName();
                    int index = path.lastIndexOf('/');
                    if (index != -1) {
                        // Keeps the trailing slash, so "a/b/c.txt" yields the folder "a/b/".
                        path = path.substring(0, index + 1);
                        if (!paths.contains(path)) {
                            if (!empty.contains(path)) {
                                Log.d("3c.files", "Adding primary ZIP directory " + path);
                                empty.add(path);
                                paths.add(path);
                            } else {
                                // Parent already known: step one level up instead, skipping the
                                // trailing slash, so "a/b/" becomes "a/"; a top-level folder such
                                // as "a/" gives null.
                                index = path.lastIndexOf('/', path.length()-2);
                                if (index != -1)
                                    path = path.substring(0, index + 1);
                                else
                                    path = null;
                                
                                if (path != null) {
                                    if (!paths.contains(path) && !empty.contains(path)) {
                                        Log.d("3c.files", "Adding secondary ZIP directory " + path);
                                        empty.add(path);
                                        paths.add(path);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Same bookkeeping as the ZipFile branch, but reading the stream consumes it, so
                // entry data can no longer be read from this instance.
                try {
                    while (true) {
                        // Get next entry
                        ZipEntry zipEntry =  mZipInput.getNextEntry();
                        if (zipEntry == null)
                            break;
                        // keep directory entries, but only once
                        if (!zipEntry.isDirectory() || !empty.contains(zipEntry.getName())) {
                            Log.d("3c.files", "Got zip stream entry " + zipEntry.getName() + " size " + zipEntry.getSize());
                            mZEs.add(new at_zip_entry(zipEntry));
                        }
                        if (zipEntry.isDirectory())
                            empty.add(zipEntry.getName());
                        
                        // add missing dirs
                        String path = zipEntry.getName();
                        int index = path.lastIndexOf('/');
                        if (index != -1) {
                            path = path.substring(0, index + 1);
                            if (!paths.contains(path)) {
                                if (!empty.contains(path)) {
                                    Log.d("3c.files", "Adding primary ZIP directory " + path);
                                    empty.add(path);
                                    paths.add(path);
                                } else {
                                    index = path.lastIndexOf('/', path.length()-2);
                                    if (index != -1)
                                        path = path.substring(0, index + 1);
                                    else
                                        path = null;
                                    
                                    if (path != null) {
                                        if (!paths.contains(path) && !empty.contains(path)) {
                                            Log.d("3c.files", "Adding secondary ZIP directory " + path);
                                            empty.add(path);
                                            paths.add(path);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read error ends the listing early and keeps the entries found so far; init
                    // still returns true.
                    Log.d("3c.files", "Failed loading ZIP content from input stream", e);
                }
            }
        } 
        catch (IllegalArgumentException e) 
        {
            // Name decoding with the wrong charset surfaces as IllegalArgumentException, with a
            // message containing "MALFORMED".
            Log.w("3c.files", "Failed loading ZIP content from input stream " + e.getMessage());

            // a nested call without retry should fail right away
            if (allowRetry) {
                // from android 7, we might try again in a new zip_file instance using ISO-8859-1 fallback
                if (lib3c_utils.isMinAPI(24)) {
                    if (e.getMessage() != null && e.getMessage().contains("MALFORMED")) {
                        // create the thing once again, with ISO fallback (might lose some characters but, heh, better than nothing)
                        at_zip_file newThis = new at_zip_file(mZipPath, false, lib3c_utils.standardISO());
                        if (newThis.init(false)) {
                            // save all from new zip file
                            mZipInput = newThis.mZipInput;
                            mZipFile = newThis.mZipFile;
                            mZEs = newThis.mZEs;
                            mZipPath = newThis.mZipPath;
                            mCharset = newThis.mCharset;
                            newThis.mZipInput = null;
                            newThis.mZipFile = null;
                            return true;
                        }
                    }
                }
            }
            // No retry allowed or not a charset problem, so loading fails.
            return false;
        }

        // now create missing dirs
        for (String path : paths)
        {
            // Walks each derived folder and its parents from the deepest level up, stopping at the
            // first one already listed; e.g. "a/b/" with "a/" present adds only "a/b/".
            int index = path.length() - 1;
            while (true)
            {
                path = path.substring(0, index + 1);
                boolean found = false;
                
                // look for an existing entry with this path
                int l2 = mZEs.size();
                for (int i2 = 0; i2 < l2; i2++)
                {
                    if (mZEs.get(i2).getName().equals(path))
                    {
                        found = true;
                        break;
                    }
                }
                if (found)
                    break;

                // missing part, create a virtual one
                Log.d("3c.files", "Adding MISSING ZIP directory " + path);

                // A virtual folder entry with no data in the archive, so listings can show every
                // level.
                ZipEntry dir_entry = new ZipEntry(path);
                mZEs.add(new at_zip_entry(dir_entry));
                // next missing part
                index = path.lastIndexOf('/', path.length()-2);
                // Reached the top level, with no further parent to check.
                if (index == -1)
                    break;
            }
        }
        return true;
    }
    
    /* (non-Javadoc)
     * @see lib3c.files.compressed.at_compressed_file#getPath()
     */
    @Override
    public String getPath()
    {
        return mZipPath;
    }
    
    /* (non-Javadoc)
     * @see lib3c.files.compressed.at_compressed_file#getEntries()
     */
    @Override
    public ArrayList<at_compressed_entry> getEntries()
    {
        return mZEs;
    }
    
    /* (non-Javadoc)
     * @see lib3c.files.compressed.at_compressed_file#close()
     */
    @Override
    public void close()
    {
        // close File    
        if (mZipFile != null) {
            try {
                mZipFile.close();
            } catch (IOException e) {}
            // Only the ZipFile reference is cleared; a closed stream stays assigned, so isValid()
            // stays true after close.
            mZipFile = null;
        } else if (mZipInput != null) {
            try {
                mZipInput.close();
            } catch (IOException e) {}
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Releases the file handle if close() was never called; close() tolerates being called
        // twice.
        close();
        super.finalize();
    }
    

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(at_zip_file o)
    {
        // Ordering is by path text only; a null path on either side throws.
        return mZipPath.compareTo(o.mZipPath);
    }

    
    @Override
    public at_zip_entry getEntry(String name)
    {
        int l = mZEs.size();
        for (int i = 0; i < l; i++)
        {
            // Linear search by exact name; folder names carry their trailing slash.
            if (mZEs.get(i).getName().equals(name))
                return (at_zip_entry) mZEs.get(i);
        }
        return null;
    }
    
    @Override
    public InputStream getInputStream(at_compressed_entry entry)
    {
        if (entry != null) {
            try {
                if (mZipFile != null) {
                    // Random access: the entry is read directly, no scanning needed.
                    return mZipFile.getInputStream((ZipEntry)entry);
                } else if (mZipInput != null) {
                    // A stream cannot rewind, so a fresh stream over the same path is opened and
                    // scanned up to the wanted entry.
                    at_zip_file stream_zip = new at_zip_file(mZipPath, false, mCharset);
                    stream_zip = stream_zip.initStream(entry);
                    if (stream_zip != null) {
                        ZipInputStream zis = stream_zip.mZipInput;
                        stream_zip.mZipInput = null;
                        return zis;
                    }
                }
            } catch (IOException e) {
                Log.e("3c.files", "Failed to get input stream", e);
            }
        }
        return null;
    }
    
    /**
     * Initialize ZIP for this input stream
     * @param entry the entry to look for
     * @return this if successful
     */
    private at_zip_file initStream(at_compressed_entry entry) {
        // Advances until the named entry; on return the stream is at that entry's data, and null
        // means it was missing or unreadable.
        try {
            while (true) {
                ZipEntry zipEntry;
                // Get next entry
                zipEntry = mZipInput.getNextEntry();
                if (zipEntry == null)
                    break;
                
                // Is this the entry we're looking for?
                if (zipEntry.getName().equals(entry.getName())) {
                    return this;
                }
            }
        } catch (IOException e) {
            Log.d("3c.files", "Failed loading ZIP content from input stream", e);
        }
        return null;
    }

}
