/*
 * Presents a location inside a zip, apk, tar or gzip archive as a read-only file object. The
 * package-private constructor splits a combined path string into the archive's path and the path
 * inside it. It then gets the archive reader from at_compressed_files and looks up the matching
 * entry. The private constructor wraps an entry that is already known, which is how listFiles and
 * getParentFile create children and parents. Size and time are cached in override_size and
 * override_modified after the first lookup, and every write operation reports failure.
 */
package lib3c.files;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import lib3c.files.compressed.at_compressed_entry;
import lib3c.files.compressed.at_compressed_file;
import lib3c.files.compressed.at_compressed_files;
import lib3c.files.compressed.at_gzip_entry;
import lib3c.files.compressed.at_gzip_file;
import lib3c.files.compressed.at_tar_entry;
import lib3c.files.compressed.at_tar_file;
import lib3c.files.compressed.at_zip_entry;
import lib3c.files.compressed.at_zip_file;
import lib3c.lib3c_2;

public class lib3c_compressed extends lib3c_any_file {
    /* The reader */
    private final   at_compressed_file       mCompressedFile;
    /**
     * Null when the inner path names the archive root or matched no entry; isValid and exists
     * accept null only when the inner path is empty.
     */
    private         at_compressed_entry      mCompressedEntry;
    /**
     * Path inside the archive with scheme and archive path removed; empty means the archive root,
     * and directory names may keep their trailing slash.
     */
    private         String                   mPathInsideCompressedFile;

    /**
     * Get internal compressed file object
     * 
     * @return the internal compressed file object
     */
    @Override
    public at_compressed_file getCompressedFile() {
        return mCompressedFile;
    }

    /**
     * Create a compressed ilib3c_file from a path within a ZIP file
     * 
     * @param path The path to create from
     */
    lib3c_compressed(String path) {
        int colon = path.indexOf(":");
        String zipPath = null;
        boolean found = false;
        
        if (colon != -1) {
            // try known scheme
            for (String name : lib3c_file_helper.knownScheme) {
                if (path.startsWith(name + "://")) {
                    // basically "zip://zip file:local path"
                    // or "tar://something"
                    found = true;

                    // skip past any "user@" part before looking for the separating colon
                    int colon2 = path.indexOf("@", name.length() + 3);
                    if (colon2 != -1)
                        colon2 = path.indexOf(":", colon2);
                    else
                        colon2 = path.indexOf(":", name.length() + 3);

                    if (colon2 != -1) {
                        zipPath  = path.substring(0, colon2);
                        mPathInsideCompressedFile = path.substring(colon2 + 1);
                    }
                    else {
                        zipPath  = path;
                        mPathInsideCompressedFile = "";
                    }
                    break;
                }
            }
            
            if (!found) {
                // basically "zip file:local path"
                zipPath  = path.substring(0, colon);
                mPathInsideCompressedFile = path.substring(colon + 1);
            }
        }
        else {
            zipPath  = path;
            mPathInsideCompressedFile = "";
        }
        
        // check for real zip start
        int extLength = 5;
        // ".gzip" must be tried before ".gz", because ".gz" also matches inside ".gzip" and would
        // cut "a.gzip/x" into "a.gz" and a wrong inner path.
        int startOfZip = path.indexOf(".gzip");
        if (startOfZip == -1) {
            extLength = 3;
            startOfZip = path.indexOf(".gz");
        }
        if (startOfZip != -1) {
            // If nothing follows the extension, the path names the archive itself and the inner
            // path stays empty.
            if (startOfZip + extLength < path.length()) {
                zipPath  = path.substring(0, startOfZip + extLength);
                // The +1 skips the single separator after the ".gz" or ".gzip" suffix. This
                // assumes that separator is one character.
                mPathInsideCompressedFile = path.substring(startOfZip + extLength + 1);
            }
            else {
                zipPath  = path;
                mPathInsideCompressedFile = "";
            }
        }
        else {
            // All three extensions are four characters, so one fixed length of 4 serves them.
            // ".zip" wins over ".apk" and ".tar" even if it appears later in the path.
            startOfZip = path.indexOf(".zip");
            if (startOfZip == -1) startOfZip = path.indexOf(".apk");
            if (startOfZip == -1) startOfZip = path.indexOf(".tar");
            if (startOfZip != -1) {
                if (startOfZip + 4 < path.length()) {
                    // Example: "/sdcard/a.zip/dir/x.txt" finds ".zip" at 9. Since 13 < 23, the
                    // archive is "/sdcard/a.zip" and the inner path is substring(14), "dir/x.txt".
                    // The extra 1 skips the separator.
                    zipPath  = path.substring(0, startOfZip + 4);
                    mPathInsideCompressedFile = path.substring(startOfZip + 5);
                }
                else {
                    zipPath  = path;
                    mPathInsideCompressedFile = "";
                }
            }
        }
        // Only these four literal schemes are removed, so the archive reader receives a plain file
        // path.
        for (String scheme : new String[] { "zip://", "tar://", "gzip://", "gz://" }) {
            if (zipPath.startsWith(scheme)) {
                zipPath = zipPath.substring(scheme.length());
                break;
            }
        }
        
        
        Log.v("3c.lib", "Got compressed file " + zipPath + " PATH " + mPathInsideCompressedFile + " from " + path);
        
        // An empty inner path asks the reader for the root entry.
        mCompressedFile = at_compressed_files.getCompressedFile(zipPath);
        mCompressedEntry = mCompressedFile.getEntry(mPathInsideCompressedFile);
        // Directory entries are stored with a trailing slash
        if (mCompressedEntry == null && mPathInsideCompressedFile.length() != 0 && !mPathInsideCompressedFile.endsWith("/"))
            mCompressedEntry = mCompressedFile.getEntry(mPathInsideCompressedFile + "/");
        // The root may also be stored as an entry named "/", which is tried only when no inner
        // path was given.
        if (mCompressedEntry == null && mPathInsideCompressedFile.length() == 0 && (mCompressedEntry = mCompressedFile.getEntry("/")) != null) {
            // fall back to the root entry when no path was given
            mPathInsideCompressedFile = "";
        }
    }

    /**
     * Create a compressed ilib3c_file from a path within a ZIP file
     * 
     * @param compressedFile the file to create from
     * @param compressedEntry the entry inside the given file
     */
    private lib3c_compressed(at_compressed_file compressedFile, at_compressed_entry compressedEntry) {
        // The reader is fetched again through at_compressed_files by the given reader's path
        // rather than stored directly.
        mCompressedFile = at_compressed_files.getCompressedFile(compressedFile.getPath());
        mCompressedEntry = compressedEntry;
        // With a known entry, type, size and time are set now, so getType, length and lastModified
        // need no further lookup.
        if (mCompressedEntry != null) {
            mPathInsideCompressedFile = mCompressedEntry.getName();
            mFileType = mCompressedEntry.isDirectory() ? (lib3c_2.FileType.Directory) : (lib3c_2.FileType.File);
            override_size = mCompressedEntry.getSize();
            override_modified = mCompressedEntry.getTime();
        }
        else {
            // A null entry means the archive root; if the first entry is named "/", it becomes the
            // root entry and the inner path is "/".
            ArrayList<at_compressed_entry> entries = mCompressedFile.getEntries();
            if (entries.size() != 0 && entries.get(0).getName().equals("/")) {
                mCompressedEntry = entries.get(0);
                mPathInsideCompressedFile = "/";
            }
            else {
                mPathInsideCompressedFile = "";
            }
        }
    }
    
    // compressed implementation of ilib3c_file interface
    
    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#delete()
     */
    @Override
    public boolean delete() {
        // Archives are read-only here: delete, mkdirs, renameTo, updateModified and
        // getOutputStream all report failure.
        return false;
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#getCanonicalFile()
     */
    @Override
    public ilib3c_file getCanonicalFile() {
        // No links exist inside an archive, so the object is its own canonical form.
        return this;
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#getFreeSpaceKB()
     */
    @Override
    public long getFreeSpaceKB() {
        return 0;
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#isHidden()
     */
    @Override
    public boolean isHidden() {
        return false;
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#isValid()
     */
    @Override
    public boolean isValid() {
        // Valid needs a valid reader plus either an empty inner path or a found entry;
        // "dir/missing.txt" with no entry is invalid.
        return mCompressedFile != null &&
               mCompressedFile.isValid() &&
                (mPathInsideCompressedFile.length() == 0 ||
                 mCompressedEntry != null);
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#isZIP()
     */
    @Override
    public boolean isZIP() {
        return true;
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#mkdirs(boolean)
     */
    @Override
    public boolean mkdirs(boolean support) {
        return false;
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#renameTo(lib3c.files.ilib3c_file)
     */
    @Override
    public boolean renameTo(ilib3c_file target) {
        return false;
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#getType()
     */
    @Override
    public void getType() {
        // Paths that are empty or end in "/" are directories without consulting the entry.
        // Otherwise a null entry leaves mFileType unchanged.
        if (mCompressedFile == null) {
            return;
        }
        if (mPathInsideCompressedFile.length() == 0 || mPathInsideCompressedFile.endsWith("/")) {
            mFileType = lib3c_2.FileType.Directory;
        }
        else if (mCompressedEntry != null) {
            if (mCompressedEntry.isDirectory())
                mFileType = lib3c_2.FileType.Directory;
            else
                mFileType = lib3c_2.FileType.File;
        }
    }
    
    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#getName()
     */
    @Override
    public String getName() {
        // Trailing slash is dropped before taking the last segment: "dir/sub/" gives "sub". An
        // empty result falls back to the archive's file name, so the root of "/sdcard/a.zip" is
        // named "a.zip".
        if (mCompressedFile == null)
            return null;
        String name = mPathInsideCompressedFile;
        if (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        int slash = name.lastIndexOf('/');
        if (slash != -1)
            name = name.substring(slash + 1);
        if (name.length() == 0 && mCompressedFile.getPath() != null) {
            name = new File(mCompressedFile.getPath()).getName();
        }
        return name;
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#getPath()
     */
    @Override
    public String getPath() {
        return getAbsolutePath();
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#getUsedSpaceKB()
     */
    @Override
    public long getUsedSpaceKB() {
        // Integer division truncates, so entries under 1024 bytes report 0 KB.
        return length() / 1024;
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#listFiles(lib3c.files.lib3c_any_file.at_file_call_back)
     */
    @Override
    public ilib3c_file[] listFiles(at_file_call_back callback) {
        // Scans every entry and keeps only direct children of this directory entry, or of the
        // whole archive when there is no entry.
        ArrayList<at_compressed_entry> files = new ArrayList<>();
        ArrayList<at_compressed_entry> entries = mCompressedFile.getEntries();
        String prefix = mCompressedEntry != null ? mCompressedEntry.getName() : "";
        // A root entry named "/" must not act as a prefix, or top-level names like "a.txt" would
        // all be rejected.
        if (prefix.equals("/"))
            prefix = "";
        for (at_compressed_entry entry : entries) {
            String entryPath = entry.getName();
            // ignore non starting if there is a prefix and ignore same-prefix (same folder)
            if (mCompressedEntry != null && (!entryPath.startsWith(prefix) || entryPath.equals(prefix)))
                continue;
            if (entry.isDirectory()) {
                // ignore all sub-dirs
                String path = entryPath.substring(mCompressedEntry != null ? mCompressedEntry.getName().length() : 0);
                if (path.length() == 0)
                    continue;
                int slashFirst = path.indexOf( '/');
                int slashLast = path.lastIndexOf( '/');
                // A direct child has no slash or exactly one slash at its end. With prefix "dir/",
                // "dir/sub/" gives "sub/" and is kept, while "dir/sub/b.txt" gives "sub/b.txt" and
                // is skipped.
                if (slashFirst != -1 && (slashFirst != slashLast || slashFirst != path.length() - 1))
                    continue;
                // Skips entries that are already in the list, compared with equals.
                if (!files.contains(entry))
                    files.add(entry);
            }
            else {
                // File entries get the same direct-child test as directories.
                String path = entryPath.substring(mCompressedEntry != null ? mCompressedEntry.getName().length() : 0);
                int slashFirst = path.indexOf( '/');
                int slashLast = path.lastIndexOf( '/');
                if (slashFirst != -1 && (slashFirst != slashLast || slashFirst != path.length() - 1))
                    continue;
                if (!files.contains(entry))
                    files.add(entry);
            }
        }
        ilib3c_file[] ret = new ilib3c_file[files.size()];
        for (int i = 0; i < ret.length; i++) {
            // The entry-based constructor fills type, size and time for each child up front.
            ret[i] = new lib3c_compressed(mCompressedFile, files.get(i));
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#getParentFile()
     */
    @Override
    public ilib3c_file getParentFile() {
        if (mCompressedFile == null) {
            return null;
        }
        // With no entry or only the root entry, the parent lies outside the archive or is derived
        // from the path strings.
        if (mCompressedEntry == null || mCompressedEntry.getName().equals("/")) {    
            String path = mCompressedFile.getPath();
            
            Log.d("3c.files", "Getting ZIP parent from " + mPathInsideCompressedFile + " / " + path);
            
            // At the archive root, the parent is the archive's own folder: "/sdcard/a.zip" gives
            // "/sdcard".
            if (mPathInsideCompressedFile == null || mPathInsideCompressedFile.length() == 0) {
                int slash = path.lastIndexOf('/');
                if (slash != -1)
                    return lib3c_file_create.create(path.substring(0, slash));
            }
            else {
                // An unmatched inner path is cut at its last slash and appended to the archive
                // path.
                int slash = mPathInsideCompressedFile.lastIndexOf('/');
                if (slash != -1)
                    return lib3c_file_create.create(path + mPathInsideCompressedFile.substring(0, slash));
            }
            
            // Archive path without any slash, or an inner path without a slash, falls back to the
            // archive file itself.
            return lib3c_file_create.create(path);
        } else {
            at_compressed_entry entry = null;
            // File.getParent ignores a trailing slash, so "dir/sub/" yields "dir", while a
            // top-level "a.txt" yields null. A null parent leaves entry null, and the private
            // constructor then treats it as the archive root.
            String parent = new File(mCompressedEntry.getName()).getParent();
            if (parent != null) {
                entry = mCompressedFile.getEntry(parent);
                // Directory entries are usually stored with a trailing slash, so the slashed name
                // is tried second.
                if (entry == null) entry = mCompressedFile.getEntry(parent + "/");
            }
            // Archives need not store directory entries. A synthetic directory entry of the same
            // kind as this one keeps the parent navigable.
            if (entry == null && parent != null && !parent.equals("")) {
                if (mCompressedEntry instanceof at_zip_entry) {
                    entry = new at_zip_entry(parent + "/");
                }
                else if (mCompressedEntry instanceof at_tar_entry) {
                    entry = new at_tar_entry(parent + "/");
                }
                else if (mCompressedEntry instanceof at_gzip_entry) {
                    entry = new at_gzip_entry(parent + "/");
                }
            }
            return new lib3c_compressed(mCompressedFile, entry);
        }
    }

    /**
     * Return the file canonical path
     */
    @Override
    public String getCanonicalPath() {
        // Computed once and cached; getAbsolutePath itself rebuilds absolutePath on every call.
        if (canonicalPath == null) {
            canonicalPath = getAbsolutePath();
        }
        return canonicalPath;
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#length()
     */
    @Override
    public long length() {
        // -1 marks the size as not yet known. After the first call the value is cached, including
        // the 0 used when no reader exists.
        if (override_size != -1) {
            return override_size;
        }
        if (mCompressedEntry != null) {
            override_size = mCompressedEntry.getSize();
            return override_size;
        }
        else if (mCompressedFile != null) {
            // Without an entry, the size is that of the archive file on disk.
            override_size = new File(mCompressedFile.getPath()).length();
            return override_size;
        }
        else {
            override_size = 0;
            return 0;
        }
    }
    
    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#exists()
     */
    @Override
    public boolean exists() {
        if (mCompressedFile != null) {
            // The archive must exist on disk. Then either an entry matched or the path names the
            // root.
            if (lib3c_file_create.create(mCompressedFile.getPath()).exists()) {
                if (mCompressedEntry != null)
                    return true;
                return (mPathInsideCompressedFile.length() == 0);
            }
        }
        return false;
    }

    /**
     * Get the prefix
     */
    private String getPrefix() {
        // Maps the reader's class to the scheme used by getAbsolutePath and getUserPath, or
        // "unknown" if none match.
        String prefix = "unknown";
        if (mCompressedFile instanceof at_tar_file)
            prefix = "tar";
        else if (mCompressedFile instanceof at_gzip_file)
            prefix = "gzip";
        else if (mCompressedFile instanceof at_zip_file)
            prefix = "zip";
        return prefix;
    }
    
    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#getAbsolutePath()
     */
    @Override
    public String getAbsolutePath() {
        if (mCompressedFile != null) {
            String prefix = getPrefix();
            absolutePath = prefix + "://" + mCompressedFile.getPath() + "/" + mPathInsideCompressedFile;
            return absolutePath;
        }
        return null;
    }
    
    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#getUserPath()
     */
    @Override
    public String getUserPath() {
        if (mCompressedFile != null) {
            String prefix = getPrefix();
            String base = new File(mCompressedFile.getPath()).getName();
            return prefix + "://" + base + "/" + mPathInsideCompressedFile;
        }
        return null;
    }
    
    /**
     * Get the last modified timestamp 
     * 
     * @return time in millis
     */
    @Override
    public long lastModified() {
        // Cached like length: -1 means unknown, then the entry time or the archive file's time.
        if (override_modified != -1) {
            return override_modified;
        }
        if (mCompressedEntry != null) {
            override_modified = mCompressedEntry.getTime();
            return override_modified;
        }
        else if (mCompressedFile != null) {
            override_modified = new File(mCompressedFile.getPath()).lastModified();
            return override_modified;
        }
        else {
            override_modified = 0;
            return 0;
        }
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#getInputStream()
     */
    @Override
    public InputStream getInputStream() {
        if (mCompressedFile != null) {
            Log.v("3c.lib", "Retrieving Input Stream for compressed file " + getPath() + " / " + (mCompressedEntry != null ? mCompressedEntry.getName() : null));
            // At the root the entry may be null, and what that returns is up to the reader.
            return mCompressedFile.getInputStream(mCompressedEntry);
        }
        else {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see lib3c.files.ilib3c_file#getOutputStream()
     */
    @Override
    public OutputStream getOutputStream() {
        return null;
    }
    
    /* (non-Javadoc)
     * @see lib3c.files.lib3c_any_file#getRandomInputStream()
     */
    @Override
    public lib3c_random_stream getRandomInputStream() {
        return null;
    }

    /**
     * Check if two files are same
     */
    @Override
    public boolean equals(ilib3c_file file) {
        // Equality is decided by the base class, and only for other lib3c_any_file objects.
        return (file instanceof lib3c_any_file) && super.equals((lib3c_any_file) file);
    }

   /**
    * Update the last modified timestamp to now
    * 
    * @return true on success
    */
   @Override
   public boolean updateModified() {
       return false;
   }
}
