package lib3c.files.compressed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

import lib3c.files.lib3c_file_create;

/**
 * A zip file from a stream that can also skip!
 */
public class at_zip_stream_file  implements at_compressed_file, Comparable<at_zip_stream_file>
{
    private final String                           mZipPath;
    private at_zip_input_stream mZipFile;
    private final ArrayList<at_compressed_entry>   mZEs     = new ArrayList<>();
    /**
     * Holds, for each real entry in mZEs, the byte count before it was read; virtual folder
     * entries get no position.
     */
    private final ArrayList<Long>                  mPositions = new ArrayList<>();

    
    /**
     * Create a zip object from the specified path and decide whether or not to initialize
     * @param zipPath the file path to create the ZIP file object for
     * @param init should we try to initialize the ZIPfile or not
     */
    public at_zip_stream_file(String zipPath, boolean init)
    {
        // save path
        mZipPath = zipPath;
        
        try 
        {
            // Create input stream and instance of input class
            mZipFile = new at_zip_input_stream(lib3c_file_create.create(zipPath).getInputStream());
            
            // initialize list of zip file entries
            if (init)
                init();
        }
        catch (Exception e)
        {
            Log.e("3c.files", "Failed to read ZIP file from " + zipPath, e);
            
            if (mZipFile != null) {
                try {mZipFile.closeZIP();} catch (IOException e1) {}
                mZipFile = null;
            }
        }
    }

    
    /* (non-Javadoc)
     * @see lib3c.files.compressed.at_compressed_file#isValid()
     */
    @Override
    public boolean isValid()
    {
        return mZipFile != null;
    }    
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object another)
    {
        return another instanceof at_zip_stream_file && compareTo((at_zip_stream_file)another) == 0;
    }
    
    /* (non-Javadoc)
     * @see lib3c.files.compressed.at_compressed_file#init()
     */
    @Override
    public void init()
    {
        // already loaded?
        if (mZipFile == null || mZEs.size() != 0)
            return;

        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> empty = new ArrayList<>();
        
        try 
        {
            String previous = null;
            at_zip_entry entry = null;
            long previous_bytes = 0;
            
            while (true) {
                // Get next entry
                ZipEntry zipEntry =  mZipFile.getNextEntry();

                if (zipEntry == null)
                    break;

                // Entries named "." or "./" are skipped entirely, getting neither an entry nor a
                // position.
                if (zipEntry.getName().equals(".") || zipEntry.getName().equals("./"))
                    continue;
                
                // Are there multiple versions of the same file?
                if (previous != null && previous.equals(zipEntry.getName())) {
                    // Just replace the new one and ignore the old!
                    mZEs.remove(entry);
                    mPositions.remove(mPositions.size()-1);
                }

                // Keep track of directories
                if (zipEntry.isDirectory()) {
                    String name = zipEntry.getName();
                    // clear trailing slash
                    if (name.endsWith("/"))
                        name = name.substring(0, name.length()-1);
                    empty.add(name);
                }
                
                // add missing dirs
                String path = zipEntry.getName();
                int index = path.lastIndexOf('/');
                while (index != -1) {
                    // Unlike at_zip_file, folder names here have no trailing slash; "a/b/c.txt"
                    // records "a/b" and then "a".
                    path = path.substring(0, index);
                    if (!paths.contains(path) && !empty.contains(path)) {
                        Log.d("3c.files", "Found missing directory " + path);
                        paths.add(path);
                    }
                    index = path.lastIndexOf('/');
                }

                entry = new at_zip_entry(zipEntry);
                mZEs.add(entry);
                previous = zipEntry.getName();
                // The position stored is the count before this entry; the count after it becomes
                // the next entry's position.
                mPositions.add(previous_bytes);
                previous_bytes = mZipFile.getBytesRead();
            }
            
            // add missing paths at end of list
            for (String path : paths) {
                // Virtual folders are appended after the loop, so their indexes never line up with
                // mPositions.
                path += "/";
                mZEs.add(new at_zip_entry(path));
            }
            Log.v("3c.files", "Stored " + mPositions.size() + " positions for " + mZEs.size() + " entries");

        } 
        catch (IOException e) 
        {
            // Partial results are dropped so that entries and positions never get out of step.
            mZEs.clear();
            mPositions.clear();
            Log.e("3c.files", "Failed to parse zip file", e);
        }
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
                mZipFile.closeZIP();
            } catch (IOException e) {}
            mZipFile = null;
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
        close();
        super.finalize();
    }
    

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(at_zip_stream_file o)
    {
        if (o == null)
            return 1;
        return mZipPath.compareTo(o.mZipPath);
    }

    
    @Override
    public at_compressed_entry getEntry(String name)
    {
        int l = mZEs.size();
        for (int i = 0; i < l; i++)
        {
            if (mZEs.get(i).getName().equals(name))
                return mZEs.get(i);
        }
        return null;
    }
    
    @Override
    public InputStream getInputStream(at_compressed_entry entry)
    {
        if (entry != null) {
            try {
                // do we have all positions?
                int entries = mZEs.size();
                // Seeking is used only when every entry has a position, which is false as soon as
                // virtual folders were added.
                if (mPositions.size() == entries) {
                    Log.v("3c.files", "Checking ZIP entry position for " + entry.getName());
                    // Find position in massive stream
                    for (int i = 0; i < entries; i++) {
                        if (mZEs.get(i).equals(entry)) {
                            // The stream only goes forward, so a target behind the current
                            // position needs reopening from the start.
                            if (mZipFile.getBytesRead() > mPositions.get(i)) {
                                Log.v("3c.files", "Skipping within ZIP archive to position " + mPositions.get(i) + " from start");
                                // we need to skip backwards, close it and re-open at start of stream
                                mZipFile.closeZIP();
                                // A failure to reopen throws here and leaves the closed stream in
                                // mZipFile.
                                mZipFile = new at_zip_input_stream(lib3c_file_create.create(mZipPath).getInputStream());
                                // Skip forward
                                mZipFile.skip(mPositions.get(i));
                            } else {
                                Log.v("3c.files", "Skipping within ZIP archive to position " + mPositions.get(i) + " - " + (mPositions.get(i) - mZipFile.getBytesRead()) + " bytes");
                            }
                            // A forward target is reached simply by scanning on with getNextEntry
                            // below.
                            break;
                        }
                    }
                }
                
                while (true) {
                    // get next entry
                    ZipEntry zipEntry = mZipFile.getNextEntry();
                    if (zipEntry == null)
                        break;
                    
                    // Is this the entry we're looking for? If so, the stream is set to the correct position
                    if (zipEntry.getName().equals(entry.getName()) && zipEntry.getSize() == entry.getSize()) {
                        // The shared stream is returned; its close() does nothing, so callers
                        // cannot end the archive by closing it.
                        return mZipFile;
                    }
                }
            } catch (IOException e) {
                Log.e("3c.files", "Failed to get input stream for zip entry " + entry.getName(), e);
            }
        } else {
            Log.w("3c.files", "No input stream for NULL zip entry " + mZipPath);
        }
        Log.w("3c.files", "Could not find entry " + mZipPath);
        return null;
    }
}
