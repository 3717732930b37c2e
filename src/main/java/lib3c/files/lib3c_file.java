package lib3c.files;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import lib3c.lib3c_2;
import lib3c.lib3c_2.FileType;
import lib3c.lib3c_utils;

/**
 * Local file backed by java.io.File. When plain file access fails, it falls back to root shell
 * commands and then to the document (SAF) wrapper. With a null mFile, every operation returns
 * null, false, 0 or an empty result.
 */
public class lib3c_file extends lib3c_any_file
{
    private        File   mFile;
    private static final String ERR_NO_SUCH_FILE  = "No such file or directory";
    public static final String ERR_FAILED         = "Failed to read content";
    public static final String ERR_ACCESS_DENIED  = "Permission denied";

    /**
     * Constructor for a java File.
     * 
     * @param file            The file
     */
    /*package*/ lib3c_file(File file)
    {
        // Construct a lib3c file
        mFile = file;
    }

    /**
     * Constructor for a file path.
     * 
     * @param path            The file path
     */
    /*package*/ lib3c_file(String path)
    {
        // Construct a lib3c file
        mFile = new File(path);
    }

    @Override
    public boolean isSD(String[] sdCardLocation)
    {
        // Get a full path
        String canonicalPath = getCanonicalPath();

        // Test all possible matches
        for (String aSdCardLocation : sdCardLocation)
        {
            // Plain prefix match on the canonical path. A null canonical path never matches, and
            // an empty location array gives false.
            if (canonicalPath != null && canonicalPath.startsWith(aSdCardLocation))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isValid()
    {
        // Check that local file is non null
        return mFile != null;
    }

    @Override
    public String getName()
    {
        // Check that local file is non null
        if (mFile != null)
        {
            return mFile.getName();
        }

        return null;
    }

    @Override
    public boolean mkdirs(boolean root)
    {
        // Check that local file is non null
        if (mFile != null)
        {
            // An existing folder counts as success, so repeated calls are harmless.
            if (mFile.exists())
            {
                // Already exists
                return true;
            }

            if (mFile.mkdirs())
            {
                // It is OK
                return true;
            }

            // Try root mkdir command
            if (root)
            {
                // The result of the root mkdir is not used; success is decided by checking
                // existence afterwards.
                lib3c_2.mkdir(getPath());

                // Check that it succeeded
                if (exists()) return true;
            }

            // Create parent folders if required
            ilib3c_file parent = getParentFile();
            // Recursion climbs one level per call until an ancestor exists or can be created, then
            // only this last level is made with mkdir.
            if (parent != null && !parent.exists() && parent.mkdirs(root))
            {
                Log.w("3c.lib", "Successfully created folder " + parent.getPath() + " - Creating folder " + mFile.getPath());

                // Then create this folder
                if (mFile.mkdir()) return true;
            }

            // Check if we can mkdirs under document
            lib3c_document doc = new lib3c_document(parent);
            // Last resort: ask the document tree of the parent to create this name.
            return doc.createNewDir(getName());
        }
        return false;
    }

    @Override
    public String getPath()
    {
        // Return local file path
        if (mFile != null)
        {
            return mFile.getPath();
        }

        return null;
    }

    @Override
    public void getType()
    {
        if (mFile != null)
        {
            mFileType = lib3c_2.type(mFile.getPath());
        }
    }

    @Override
    public long getFreeSpaceKB()
    {
        try
        {
            // StatFs reports the file system holding this path, not the size of the file itself.
            StatFs stat_fs = new StatFs(getPath());

            // Multiply before dividing by 1024 to keep precision, e.g. 1000 available blocks of
            // 4096 bytes give 4000 KB. Any failure returns 0 instead of throwing.
            return stat_fs.getAvailableBlocksLong() * stat_fs.getBlockSizeLong() / 1024;
        }
        catch (Exception e)
        {
            Log.e("3c.files", "Failed to get free space on " + getPath(), e);

            return 0;
        }
    }

    @Override
    public long getUsedSpaceKB()
    {
        try
        {
            StatFs stat_fs = new StatFs(getPath());

            // Used space is total minus available blocks, e.g. (2000 - 500) * 4096 / 1024 = 6000
            // KB. Blocks reserved by the file system are not available, so they count as used.
            return (stat_fs.getBlockCountLong() - stat_fs.getAvailableBlocksLong()) * stat_fs.getBlockSizeLong() / 1024;
        }
        catch (Exception e)
        {
            Log.e("3c.files", "Failed to get free space on " + getPath(), e);

            return 0;
        }
    }

    @Override
    public boolean updateModified()
    {
        // Update from root
        Log.v("3c.lib", "Touch " + getUserPath());
        // The cached modification time is set before touching, so lastModified() reports now even
        // if the touch fails.
        override_modified = new Date().getTime();
        if (lib3c_2.touch(getPath())) return true;

        // A failed touch on an existing file is retried once and reported as success whatever that
        // retry returns.
        if (exists())
        {
            lib3c_2.touch(getPath());

            return true;
        }

        return false;
    }

    @Override
    public ilib3c_file[] listFiles(at_file_call_back callback)
    {
        // A null file gives an empty array, while listing errors below give null. Callers must
        // handle both.
        if (mFile == null) return new ilib3c_file[0];

        ArrayList<ilib3c_file> result = new ArrayList<>();
        String base_path = getAbsolutePath();

        // Attempt to get root files
        ArrayList<String> ls = lib3c_2.ls(lib3c_2.root_available, false, base_path);
        // A null listing means the shell could not list at all; the else branch then lists through
        // the document API.
        if (ls != null)
        {
            // Check for high level errors
            int size = ls.size();
            // Error text may follow blank lines, so the first non-empty line is checked. The index
            // stays at the last line when all are empty, which keeps get() in range.
            if (size >= 1)
            {
                // Skip empty lines, stopping on the last one
                int index = 0;
                while (ls.get(index).equals(""))
                {
                    if (size <= index + 1) break;
                    index++;
                }

                // Check access
                if (ls.get(index).contains("Failed"))
                {
                    Log.e("3c.files", "Failed reading " + base_path);

                    if (callback != null)
                    {
                        callback.error(ERR_FAILED);
                    }
                    return null;
                }
                else if (ls.get(index).contains(ERR_ACCESS_DENIED) && Build.VERSION.SDK_INT >= 23)
                {
                    // On API 23+ a permission error may still be listable through a granted
                    // document tree. The root folder "/" is never tried that way.
                    Log.e("3c.files", "Access denied " + base_path);

                    // Check if we can use document folder (SAF)
                    if (!getPath().equals("/"))
                    {
                        lib3c_document doc = new lib3c_document(this);
                        if (doc.isValid())
                        {
                            return doc.listFiles(callback);
                        }
                    }

                    if (callback != null)
                    {
                        callback.error(ERR_ACCESS_DENIED);
                    }
                    return null;
                }
                else if (ls.get(index).contains(ERR_NO_SUCH_FILE))
                {
                    if (callback != null)
                    {
                        Context ctx = lib3c_2.getAppContext();
                        callback.error(ctx.getString(R.string.text_folder_not_found));
                    }
                    return null;
                }
            }

            // Search for all files
            size = ls.size();
            // The index can also advance inside the loop when a quoted name spans two lines.
            for (int index = 0; index < size; index++)
            {
                String entry = ls.get(index);

                // Check for null entries
                if (entry == null || entry.length() == 0)
                {
                    continue;
                }

                // Fields: 4 is the size, 5 the modification time in seconds;
                // the name is quoted or starts at column 44 or 45

                // Check for links
                String link = null;
                // Link lines read "name -> target". The target is cut off before splitting, so its
                // words do not add fields.
                if (entry.charAt(0) == 'l')
                {
                    int pos = entry.indexOf(" ->");
                    if (pos != -1)
                    {
                        // Skips " -> " (4 characters). A target longer than 2 characters is taken
                        // as quoted and loses its first and last character.
                        link = entry.substring(pos + 4);
                        entry = entry.substring(0, pos);
                        if (link.length() > 2)
                        {
                            link = link.substring(1, link.length() - 1);
                        }
                        Log.v("3c.lib", "Found link " + entry + " to " + link);
                    }
                }

                // Split the entry
                String[] sub = entry.split(" +");

                // Check size
                if (sub.length <= 5) continue;

                // Name of the entry
                String subName = null;

                // Attempt to get file full name surrounded by ""
                int start = entry.indexOf('"');
                // Only lines with at least six fields get here, since fields 4 and 5 are read
                // below.
                if (start != -1)
                {
                    int end = entry.indexOf('"', start + 1);

                    // If not found, try next line
                    if (end == -1 && index < size - 1)
                    {
                        // The name holds a newline, so the next listing line is joined back with
                        // the newline restored. The index advances so that line is not parsed
                        // again.
                        entry = entry + '\n' + ls.get(++index);
                        end = entry.indexOf('"', start + 1);
                    }

                    if (end != -1)
                    {
                        // Full name that can include spaces
                        subName = lib3c_utils.getReverseShellPath(entry.substring(start + 1, end));
                    }
                }

                // Otherwise, use standard substring
                if (subName == null)
                {
                    // Without quotes, the name starts at a fixed column: 45 when column 44 is a
                    // space, else 44. Lines shorter than 45 characters are dropped.
                    if (entry.length() < 45) continue;

                    if (entry.charAt(44) == ' ')
                    {
                        subName = entry.substring(45);
                    }
                    else
                    {
                        subName = entry.substring(44);
                    }
                }

                // Add this file
                lib3c_file file = new lib3c_file(base_path + '/' + subName);

                // Store link target as canonical path
                if (link != null)
                {
                    // Absolute targets are kept as given. Relative targets are prefixed with the
                    // listed folder, without resolving "..".
                    if (link.startsWith("/"))
                    {
                        file.canonicalPath = link;
                    }
                    else
                    {
                        file.canonicalPath = base_path + '/' + link;
                    }
                }
                else
                {
                    // Presetting the canonical path spares a readlink per entry in
                    // getCanonicalPath().
                    file.canonicalPath = file.getPath();
                }

                // The "." and ".." entries are dropped here, after their canonical path was
                // already set.
                if (file.getName().equals("..") || file.getName().equals(".")) continue;

                // Check directory
                if (entry.charAt(0) == 'd')
                {
                    file.mFileType = FileType.Directory;
                }
                else if (entry.charAt(0) == 'l')
                {
                    // check links
                    if (((!file.exists() && file.length() == 0) || file.isDirectory()) || (link != null && (new lib3c_file(link)).isDirectory()))
                    {
                        file.mFileType = FileType.Directory;
                    }
                    else
                    {
                        file.mFileType = FileType.File;
                    }
                }
                else if (entry.charAt(0) == 'c')
                {
                    file.mFileType = FileType.Char;
                }
                else if (entry.charAt(0) == 'b')
                {
                    file.mFileType = FileType.Block;
                }
                else if (entry.charAt(0) == 'p')
                {
                    file.mFileType = FileType.Pipe;
                }
                else if (entry.charAt(0) == 's')
                {
                    file.mFileType = FileType.Socket;
                }
                else
                {
                    // Only regular files take their size from field 4, or -1 when it does not
                    // parse.
                    file.mFileType = FileType.File;

                    // Use this to compute the size of the file
                    file.override_size = lib3c_utils.safeLongParser(sub[4], -1);
                }

                // Use this to compute the time of last modification of the file
                file.override_modified = lib3c_utils.safeLongParser(sub[5], -1) * 1000;

                // The time field is in seconds and is stored in milliseconds, e.g. 1500000000
                // becomes 1500000000000. An unparsable time gives -1 * 1000 = -1000.
                // lastModified() returns that value as is, since only -1 triggers a lookup.
                if (callback != null)
                {
                    // The callback sees each entry with its split fields and decides whether it is
                    // kept.
                    if (callback.call_back(file, sub))
                    {
                        result.add(file);
                    }
                }
                else
                {
                    result.add(file);
                }
            }
        }
        else
        {
            // Listing failed: use documents API
            lib3c_document doc = new lib3c_document(this);
            return doc.listFiles(callback);
        }

        // Return list of files
        return result.toArray(new ilib3c_file[0]);
    }

    @Override
    public ilib3c_file getParentFile()
    {
        // Fetch parent folder from local file system
        if (mFile != null)
        {
            // The parent is derived from the path string only; nothing is checked on disk.
            String parent = mFile.getParent();

            if (parent != null)
            {
                lib3c_file file = new lib3c_file(parent);

                // Copy canonical path
                if (canonicalPath != null)
                {
                    // Only when this file's canonical path is known, the parent takes its parent
                    // from it lexically, avoiding a readlink.
                    file.canonicalPath = (new File(canonicalPath)).getParent();
                }

                return file;
            }
        }

        return null;
    }

    @Override
    public ilib3c_file getCanonicalFile()
    {
        // Fetch canonical file
        String canonicalPath = getCanonicalPath();

        // Depending on the prefix of the canonical path, this may give a compressed, document or
        // local file.
        ilib3c_file file = lib3c_file_create.create(canonicalPath);
        file.setCanonicalPath(canonicalPath);
        return file;
    }

    @Override
    public String getCanonicalPath()
    {
        // Check that local file is non null
        if (mFile != null && canonicalPath == null)
        {
            // We have to check what we have
            boolean useRoot = false;

            // File exists but cannot be read: read link as root
            if (mFile.exists() && !mFile.canRead() && mFile.lastModified() != 0 && lib3c_2.root_available)
            {
                // A file that exists with a nonzero time but cannot be read is visible yet
                // protected, so root readlink is used directly.
                useRoot = true;
            }

            if (!useRoot)
            {
                // Try reading canonical path and if it fails, retry on root
                try
                {
                    // Without root
                    canonicalPath = lib3c_2.readlink(false, mFile.getPath());

                    // if it fails, use root access
                    if (canonicalPath == null && lib3c_2.root_available)
                    {
                        useRoot = true;
                    }

                    // If still nothing, default to path
                    if (canonicalPath == null && !useRoot)
                    {
                        canonicalPath = mFile.getPath();
                    }
                }
                catch (Exception e)
                {
                    Log.e("3c.lib", "Failed to get canonical path of " + mFile.getPath(), e);

                    // Ignore
                    canonicalPath = mFile.getPath();
                    // After an exception the plain path is kept, but root is still tried when
                    // available.
                    useRoot = lib3c_2.root_available;
                }
            }

            if (useRoot)
            {
                try
                {
                    // Drops the fallback path from the exception branch, so only the root result
                    // or the plain path remains.
                    canonicalPath = null;

                    // As root in a shell
                    canonicalPath = lib3c_2.readlink(true, mFile.getPath());

                    // If still nothing, default to path
                    if (canonicalPath == null)
                    {
                        canonicalPath = mFile.getPath();
                    }
                }
                catch (Throwable e)
                {
                    // Ignore
                    canonicalPath = mFile.getPath();
                }
            }

            // Default to the path
            if (canonicalPath == null)
            {
                canonicalPath = mFile.getPath();
            }
        }

        // Computed once per instance. It may already be preset by listFiles, getParentFile or
        // setCanonicalPath.
        return canonicalPath;
    }

    @Override
    public long length()
    {
        // Get file size
        if (mFile != null && override_size == -1)
        {
            // Try simple mFile.length
            override_size = mFile.length();

            // A size of 0 from an unreadable file is ambiguous, so the shell is asked; field 4 of
            // its line is the size. Whatever value results is cached, including 0 when parsing
            // fails.
            if (override_size == 0 && !mFile.canRead())
            {
                // Try getting info from shell
                String info = lib3c_2.getinfo(mFile.getPath());
                if (info != null)
                {
                    // Parse it
                    String sub[] = info.split(" +");
                    try
                    {
                        override_size = Long.parseLong(sub[4]);
                    }
                    catch (Exception e)
                    {
                        Log.w("3c.lib", "Failed to get size of " + mFile.getPath() + " : " + info, e);
                    }
                }
            }
        }

        return override_size;
    }

    @Override
    public boolean renameTo(ilib3c_file file)
    {
        // Check that both are non null
        if (mFile != null && file instanceof lib3c_file)
        {
            // Renaming works only between two local files; any other target returns false.
            lib3c_file target = (lib3c_file) file;
            if (target.mFile != null)
            {
                // Make sure file does not exists
                if (target.exists()) return false;

                // Normal rename
                boolean ret = mFile.renameTo(target.mFile);

                // Check error
                if (!ret && isLocal())
                {
                    // Fallback order is java rename, root mv, then document rename. Each fallback
                    // is judged by the source being gone and the target present, not by its return
                    // value.
                    if (lib3c_2.root_available)
                    {
                        // Use root
                        lib3c_2.mv(getPath(), target.getPath());

                        // Check error
                        Log.w("3c.lib", "Renamed " + getName() + " to " + target.getName() + ": " + exists() + " / " + target.exists());

                        ret = !exists() && target.exists();
                    }

                    if (!ret)
                    {
                        // Use document
                        lib3c_document doc = new lib3c_document(this);
                        if (doc.renameTo(target))
                        {
                            ret = !exists() && target.exists();
                        }
                    }
                }
                else
                {
                    Log.w("3c.lib", "Renamed without root " + getName() + " to " + target.getName() + ": " + exists() + " / " + target.exists());
                }

                // Check error
                if (ret)
                {
                    // Update file
                    mFile = target.mFile;
                }

                // On success this object points at the new path. The cached canonical and absolute
                // paths are not reset.
                return ret;
            }
        }

        return false;
    }

    /**
     * Not finding the file locally is not final; root is asked next.
     */
    @Override
    public boolean exists()
    {
        // Check that local file is non null
        if (mFile != null)
        {
            // Call local method
            if (mFile.exists())
            {
                return true;
            }

            // Try using root (if exists, use it)
            return lib3c_2.exists(getPath());
        }

        // If local file is null: does not exists
        return false;
    }

    @Override
    public boolean delete()
    {
        // Check that local file is non null
        if (mFile != null)
        {
            // Try locally first
            boolean ret = mFile.delete();

            // If possible try using root
            if (!ret && lib3c_2.root_available)
            {
                // Try shell command
                Log.v("3c.lib", "Failed to delete " + getPath() + " exists " + exists());
                // After rm, the file's absence decides. If it is still there and rm failed, the
                // document API is tried.
                ret = lib3c_2.rm(false, getPath());

                // File is gone
                if (!mFile.exists())
                {
                    return true;
                }
            }

            // Check error
            if (!ret)
            {
                // Use document
                lib3c_document doc = new lib3c_document(this);
                ret = doc.delete();
            }

            // exists() here may run a root query.
            Log.v("3c.lib", "Deleted " + getPath() + " exists " + exists());

            return ret;
        }

        // If local file is null: does not exists
        return false;
    }

    @Override
    public String getAbsolutePath()
    {
        // Check that local file is non null
        if (mFile != null && absolutePath == null)
        {
            // Use absolute path
            absolutePath = mFile.getAbsolutePath();
        }

        // Cached on first call; getUserPath() refreshes it.
        return absolutePath;
    }

    @Override
    public File getLocalFile()
    {
        return mFile;
    }

    @Override
    public String getUserPath()
    {
        // Check that local file is non null
        if (mFile != null)
        {
            // Use absolute path by default
            return absolutePath = mFile.getAbsolutePath();
        }

        return null;
    }

    @Override
    public long lastModified()
    {
        // Check for override
        if (override_modified != -1)
        {
            return override_modified;
        }

        // Check that local file is non null
        if (mFile != null)
        {
            // The first value is cached, including 0 for a missing file.
            return override_modified = mFile.lastModified();
        }

        return 0;
    }

    @Override
    public boolean isHidden()
    {
        // Check that local file is non null
        return mFile != null && mFile.isHidden();
    }

    @Override
    public InputStream getInputStream()
    {
        // Return local input stream
        if (mFile != null)
        {
            // Try reading directly
            try
            {
                if (mFile.canRead())
                {
                    return new FileInputStream(mFile);
                }
            }
            catch (Exception e)
            {
                // Ignore
            }

            // Use document for paths outside system and data
            String path = getPath();
            // System, data and vendor paths and content URIs skip the document fallback and go to
            // the root read.
            if (!path.startsWith("/data/") && !path.startsWith("/system/") && !path.startsWith("/vendor/") && !path.startsWith("content://"))
            {
                // Try using document
                InputStream is = new lib3c_document(this).getInputStream();
                if (is != null) return is;
            }
        }

        // Also reached when mFile is null. The whole file is read into memory.
        if (lib3c_2.root_available)
        {
            // Not readable: use root command
            byte[] content = lib3c_2.readBinary(getPath());
            if (content != null)
            {
                return new ByteArrayInputStream(content);
            }
        }

        return null;
    }

    @Override
    public boolean createNewFile()
    {
        // Opening for write truncates, so an existing file is emptied rather than left alone.
        OutputStream os = getOutputStream();
        if (os != null)
        {
            try
            {
                os.close();
            }
            catch (IOException e)
            {
                // Ignore
            }
        }

        // Check that it exists now
        return exists();
    }

    @Override
    public OutputStream getOutputStream()
    {
        // Return local output stream
        if (mFile != null)
        {
            try
            {
                return new FileOutputStream(mFile, false);
            }
            catch (Exception e)
            {
                // Try opening this file (SAF)
                lib3c_document parent = new lib3c_document(getParentFile());
                // An existing document child is reused before a new one is created.
                lib3c_document file = parent.getChild(getName());

                // Check opened file
                if (file != null && file.isValid())
                {
                    return file.getOutputStream();
                }

                // Check if we can create a file under the given document
                if (parent.isValid())
                {
                    file = parent.createNewFile(getName(), getExtension());
                    if (file != null)
                    {
                        // Rename local file to match
                        String name = file.getName();
                        // The provider may store the file under another name. mFile follows it so
                        // later calls reach the created file.
                        if (!name.equals(getName()))
                        {
                            String path = getPath();
                            // The path ends with the old name; only that tail is replaced.
                            path = path.substring(0, path.length() - getName().length()) + name;
                            mFile = new File(path);
                        }
                        return file.getOutputStream();
                    }
                }

                // Failed
                return null;
            }
        }

        return null;
    }

    @Override
    public lib3c_random_stream getRandomInputStream()
    {
        return super.getRandomInputStream();
    }

    @Override
    public FileDescriptor getFileDescriptor()
    {
        if (mFile != null)
        {
            // Try reading directly
            try
            {
                if (mFile.canRead())
                {
                    try (FileInputStream inp = new FileInputStream(mFile))
                    {
                        // A duplicate of the descriptor is returned, so closing the stream that
                        // opened it leaves the returned one valid.
                        return Os.dup(inp.getFD());
                    }
                }
            }
            catch (Exception e)
            {
                // Ignore
            }

            // Use content
            return (new lib3c_document(this)).getFileDescriptor();
        }

        return null;
    }

    @Override
    public Uri getUri()
    {
        if (mFile != null)
        {
            return lib3c_files.getUriFromFile(lib3c_2.getAppContext(), mFile);
        }

        return null;
    }

    @Override
    public boolean isLocal()
    {
        // Always local, even when operations fall back to root or documents.
        return true;
    }
}
