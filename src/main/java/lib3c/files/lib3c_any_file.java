/*
 * Shared behaviour for concrete file types, built on top of the name, path, type and listing that
 * each concrete type provides. Comparison, equality, the hidden and media checks, MIME type and
 * icon choice are all worked out from getPath(), getName() and getExtension(). Directory and file
 * status is cached in mFileType and filled in lazily through getType(). Interface methods not
 * implemented here stay abstract for subclasses, and the optional capabilities (ZIP, SAF, local
 * file, descriptor) default to null or false.
 */
package lib3c.files;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import lib3c.files.compressed.at_compressed_file;
import lib3c.files.data.lib3c_file_details;
import lib3c.lib3c_2;
import lib3c.lib3c_utils;

/**
 * Base class for file implementations, with shared type, extension and icon handling
 */
public abstract class lib3c_any_file implements ilib3c_file, Comparable {

    /**
     * Extension groups. Each group's order fixes the index used in the combined known_extensions
     * table below.
     */
    private final static String [] known_extensions_zip = { "zip", "jar", "tar", "xtar", "a", "win", "win000", "win001", "win002", "gzip", "gz", "apk" };
    private final static String [] known_extensions_audio = { "mp3", "mpa", "wav", "3ga", "amr", "ogg", "m4a" };
    private final static String [] known_extensions_video = { "mpg", "mp4", "mkv", "avi", "m2ts", "mpeg" };
    private final static String [] known_extensions_image = { "jpg", "png", "gif", "jpeg" };
    private final static String [] known_extensions_db = { "db" };

    /**
     * Combined lookup table in the order zip, audio, video, image, db. An index here also selects
     * the matching entry of known_extension_mimes, known_extension_icons,
     * known_extension_icons_dark and known_extension_icons_light, so all five arrays must keep the
     * same length and order. For example, "mp3" sits at index 12.
     */
    private final static String [] known_extensions = lib3c_utils.concat(known_extensions_zip,
            lib3c_utils.concat(known_extensions_audio, 
                    lib3c_utils.concat(known_extensions_video, 
                            lib3c_utils.concat(known_extensions_image, known_extensions_db))));

    /**
     * MIME types parallel to known_extensions. getMimeType() checks this table first, before the
     * system map.
     */
    private final static String [] known_extension_mimes = {
            "application/zip",
            "application/jar",
            "application/tar",
            "application/x-tar",
            "application/a",
            "application/tgz",
            "application/tgz",
            "application/tgz",
            "application/gtz",
            "application/gzip",
            "application/gz",
            "application/vnd.android.package-archive",
            "audio/mp3",
            "audio/mpa",
            "audio/wav",
            "audio/3ga",
            "audio/amr",
            "audio/ogg",
            "audio/m4a",
            "video/mpeg",
            "video/mp4",
            "video/mkv",
            "video/avi",
            "video/m2ts",
            "video/mpeg",
            "image/jpg",
            "image/png",
            "image/gif",
            "image/jpg",
            "application/vnd.sqlite3"
    };

    /**
     * Plain icons parallel to known_extensions, used by getIcon when colored is false.
     */
    private final static int [] known_extension_icons = new int[] {
        R.drawable.shortcut_zip,
        R.drawable.shortcut_zip,
        R.drawable.shortcut_zip,
        R.drawable.shortcut_zip,
        R.drawable.shortcut_zip,
        R.drawable.shortcut_zip,
        R.drawable.shortcut_zip,
        R.drawable.shortcut_zip,
        R.drawable.shortcut_zip,
        R.drawable.shortcut_zip,
        R.drawable.shortcut_zip, // gz
        R.drawable.apk, // apk
        R.drawable.audio, // mp3
        R.drawable.audio, // mpa
        R.drawable.audio, // wav
        R.drawable.audio, // 3ga
        R.drawable.audio, // amr
        R.drawable.audio, // ogg
        R.drawable.audio, // m4a
        R.drawable.video, // mpg
        R.drawable.video, // mp4
        R.drawable.video, // mkv
        R.drawable.video, // avi
        R.drawable.video, // m2ts
        R.drawable.video, // mpeg
        R.drawable.camera, // jpg
        R.drawable.camera, // png
        R.drawable.camera, // gif
        R.drawable.camera, // jpeg
        R.drawable.sqlite3, // db
    };
    
    /**
     * Colored dark-theme icons parallel to known_extensions.
     */
    private final static int [] known_extension_icons_dark = {
        R.drawable.collections_collection_zip, // zip
        R.drawable.collections_collection_zip, // jar
        R.drawable.collections_collection_zip, // tar
        R.drawable.collections_collection_zip, // xtar
        R.drawable.collections_collection_zip, // a
        R.drawable.collections_collection_zip, // win
        R.drawable.collections_collection_zip, // win
        R.drawable.collections_collection_zip, // win
        R.drawable.collections_collection_zip, // win
        R.drawable.collections_collection_zip, // gzip
        R.drawable.collections_collection_zip, // gz
        R.drawable.content_paste, // apk
        R.drawable.ic_action_volume_on, // mp3
        R.drawable.ic_action_volume_on, // mpa
        R.drawable.ic_action_volume_on, // wav
        R.drawable.ic_action_volume_on, // 3ga
        R.drawable.ic_action_volume_on, // amr
        R.drawable.ic_action_volume_on, // ogg
        R.drawable.ic_action_volume_on, // m4a
        R.drawable.ic_action_video, // mpg
        R.drawable.ic_action_video, // mp4
        R.drawable.ic_action_video, // mkv
        R.drawable.ic_action_video, // avi
        R.drawable.ic_action_video, // m2ts
        R.drawable.ic_action_video, // mpeg
        R.drawable.ic_action_camera, // jpg
        R.drawable.ic_action_camera, // png
        R.drawable.ic_action_camera, // gif
        R.drawable.ic_action_camera, // jpeg
        R.drawable.ic_backup // db
    };

    /**
     * Colored light-theme icons parallel to known_extensions.
     */
    private final static int [] known_extension_icons_light = {
        R.drawable.collections_collection_zip_light, // zip
        R.drawable.collections_collection_zip_light, // jar
        R.drawable.collections_collection_zip_light, // tar
        R.drawable.collections_collection_zip_light, // xtar
        R.drawable.collections_collection_zip_light, // a
        R.drawable.collections_collection_zip_light, // win
        R.drawable.collections_collection_zip_light, // win
        R.drawable.collections_collection_zip_light, // win
        R.drawable.collections_collection_zip_light, // win
        R.drawable.collections_collection_zip_light, // gzip
        R.drawable.collections_collection_zip_light, // gz
        R.drawable.content_paste_light, // apk
        R.drawable.ic_action_volume_on_light, // mp3
        R.drawable.ic_action_volume_on_light, // mpa
        R.drawable.ic_action_volume_on_light, // wav
        R.drawable.ic_action_volume_on_light, // 3ga
        R.drawable.ic_action_volume_on_light, // amr
        R.drawable.ic_action_volume_on_light, // ogg
        R.drawable.ic_action_volume_on_light, // m4a
        R.drawable.ic_action_video_light, // mpg
        R.drawable.ic_action_video_light, // mp4
        R.drawable.ic_action_video_light, // mkv
        R.drawable.ic_action_video_light, // avi
        R.drawable.ic_action_video_light, // m2ts
        R.drawable.ic_action_video_light, // mpeg
        R.drawable.ic_action_camera_light, // jpg
        R.drawable.ic_action_camera_light, // png
        R.drawable.ic_action_camera_light, // gif
        R.drawable.ic_action_camera_light, // jpeg
        R.drawable.ic_backup_light // db
    };

    /**
     * Text returned by lastError(). It starts null and nothing in this class assigns it.
     */
    String last_error;
    /**
     * Cached type. Undefined makes isDirectory() and isFile() call getType() before answering.
     */
    lib3c_2.FileType    mFileType = lib3c_2.FileType.Undefined;
    /* Cache */
    String                          canonicalPath = null;
    /**
     * Path caches. setCanonicalPath() stores into canonicalPath.
     */
    String                          absolutePath = null;

    /* overridded data cache */
    long override_size = -1L;
    /**
     * Override values that start at -1. setLength() stores its argument into override_size
     * unchanged.
     */
    long override_modified = -1L;

    /**
     * Orders by path, ignoring case and a single trailing slash. A null path sorts before any
     * non-null path, and an object that is not an lib3c_any_file always ranks below this one. For
     * example, "/sdcard/Music/" and "/sdcard/music" compare as 0.
     */
    @Override
    public int compareTo(Object another) {
        if (!(another instanceof lib3c_any_file)) {
            return 1;
        }
        lib3c_any_file y = (lib3c_any_file) another;
        String x_path = getPath();
        String y_path = y.getPath();
        if (x_path == null && y_path == null) {
            return 0;
        }
        if (x_path == null) {
            return -1;
        }
        if (y_path == null) {
            return 1;
        }
        if (x_path.endsWith("/")) {
            x_path = x_path.substring(0, x_path.length()-1);
        }
        if (y_path.endsWith("/")) {
            y_path = y_path.substring(0, y_path.length()-1);
        }
        return x_path.toLowerCase(Locale.getDefault()).compareTo(y_path.toLowerCase(Locale.getDefault()));
    }

    /**
     * Equality follows compareTo, so two different instances with the same path, differing only in
     * case or a trailing slash, are equal.
     */
    @Override
    public boolean equals(Object path) {
        return path instanceof lib3c_any_file && compareTo(path) == 0;
    }

    public boolean isHidden() {
        // Dot-file convention: a name beginning with "." counts as hidden.
        return getName().startsWith(".");
    }

    public boolean isVideo() {
        // getExtension() is already lowercased, and the case-insensitive compare also tolerates
        // subclasses that override it.
        String ext = getExtension();
        for (String extension : known_extensions_video)
        {
            if (ext.compareToIgnoreCase(extension) == 0)
                return true;
        }
        return false;
    }

    public boolean isImage() {
        String ext = getExtension();
        for (String extension : known_extensions_image)
        {
            if (ext.compareToIgnoreCase(extension) == 0)
                return true;
        }
        return false;
    }

    public boolean isRoot() {
        // A file with no parent file is treated as the root of its file system.
        return getParentFile() == null;
    }

    public boolean isAudio() {
        String ext = getExtension();
        for (String extension : known_extensions_audio)
        {
            if (ext.compareToIgnoreCase(extension) == 0)
                return true;
        }
        return false;
    }

    public boolean createNewFile() {
        // Opening the output stream and closing it again creates the file. The result comes from
        // exists(), so it is true even when the file was already there, and false if no stream
        // could be opened.
        OutputStream os = getOutputStream();
        if (os != null) {
            try {
                os.close();
            }
            catch (IOException e) {
                // Ignore
            }
        }
        return exists();
    }

    public boolean mkdirs() {
        // Elevated access is allowed whenever lib3c_2 reports root or pseudo-root as available.
        return mkdirs(lib3c_2.root_available || lib3c_2.pseudo_available);
    }

    /**
     * Picks an icon in three steps: directories get a folder icon, then a known extension gets the
     * icon at its index, and everything else gets a default. For example, "song.MP3" gives
     * extension "mp3" at index 12, so colored with white_theme returns ic_action_volume_on_light.
     */
    public int getIcon(boolean colored, boolean white_theme) {
        try {
            // this is a directory
            if (isDirectory()) {
                if (colored) {
                    return white_theme ? R.drawable.collections_collection_light : R.drawable.collections_collection;
                }
                else {
                    return R.drawable.up_folder;
                }
            }
        }
        catch (Exception e) {
            // Some directories throw exceptions on isDirectory
            if (colored) {
                return white_theme ? R.drawable.collections_collection_light : R.drawable.collections_collection;
            }
            else {
                return R.drawable.up_folder;
            }
        }
        
        // check all extensions for the file
        String ext = getExtension();
        // The index i must line up with all three icon arrays.
        for (int i = 0; i < known_extensions.length; i++) {
            if (ext.compareToIgnoreCase(known_extensions[i]) == 0) {
                if (colored) {
                    return white_theme ? known_extension_icons_light[i] : known_extension_icons_dark[i];
                }
                else {
                    return known_extension_icons[i];
                }
            }
        }
        
        // no matches, return default
        if (colored) {
            // no matches, return default for unknown themes
            return white_theme ? R.drawable.content_paste_light : R.drawable.content_paste;
        }
        return R.drawable.file;
    }

    /**
     * Sets the cached type directly, so later isDirectory() and isFile() calls skip getType().
     */
    public void setDirectory(boolean is_dir) {
        if (is_dir) {
            mFileType = lib3c_2.FileType.Directory;
        }
        else {
            mFileType = lib3c_2.FileType.File;
        }
    }

    @Override
    public final boolean isDirectory() {
        // update if possible
        if (mFileType == lib3c_2.FileType.Undefined) {
            getType();
        }
        return (mFileType == lib3c_2.FileType.Directory);
    }

    public boolean isParent(ilib3c_file y) {
        // Plain prefix test on canonical paths. A file counts as its own parent because equal
        // paths match.
        String x_path = getCanonicalPath();
        String y_path = y.getCanonicalPath();
        return y_path.startsWith(x_path);
    }

    @Override
    public final boolean isFile() {
        // update if possible
        if (mFileType == lib3c_2.FileType.Undefined) {
            getType();
        }
        return (mFileType == lib3c_2.FileType.File);
    }

    @Override
    public void setCanonicalPath(String path) {
        canonicalPath = path;
    }

    @Override
    public String getParent() {
        // Returns null at the root, where getParentFile() is null.
        ilib3c_file parent = getParentFile();
        if (parent != null) {
            return parent.getPath();
        }
        return null;
    }

    @Override
    public void setLength(long length) {
        override_size = length;
    }

    @Override
    public boolean isLink() {
        // Treated as a link when the absolute and canonical paths differ. A null absolute path
        // means not a link.
        String x_abs_path = getAbsolutePath();
        String x_canon_path = getCanonicalPath();
        return x_abs_path != null && !x_abs_path.equals(x_canon_path);
    }

    @Override
    public int getId() {
        // Keeps the low 16 bits of hashCode(), so ids fall in 0 to 65535 and two files can share
        // an id.
        return this.hashCode() & 0xFFFF;
    }

    /**
     * Both typed overloads route to equals(Object), giving the same path-based answer whatever the
     * static type.
     */
    public boolean equals(lib3c_any_file path) {
        return equals((Object)path);
    }

    @Override
    public boolean equals(ilib3c_file path) {
        return equals((Object)path);
    }

    /**
     * Resolves in three stages: the internal table, then Android's MimeTypeMap, then sniffing the
     * first bytes of the content. A null result, or any result containing "null", becomes
     * "unknown".
     */
    public String getMimeType()
    {
        String ext = getExtension();
        // try our own mime type cache
        String type = null;
        for (int i = 0; i < known_extensions.length; i++)
        {
            // This is an exact, case-sensitive match, which relies on getExtension() returning
            // lowercase.
            if (known_extensions[i].equals(ext))
            {
                type = known_extension_mimes[i];
                Log.d("3c.files", "Got internal mime type from extension " + ext + ": " + type);
                break;
            }
        }
        
        // fall back to the system mime type map
        if (type == null && ext != null)
        {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        }

        // guess the mime type from the file content
        if (type == null) {
            // The stream is opened only for sniffing and is closed in finally, so failures are
            // logged and the result falls through to "unknown".
            InputStream is = null;
            try {
                is = getInputStream();
                if (is != null) {
                    type = URLConnection.guessContentTypeFromStream(is);
                }
                else {
                    Log.e("3c.files", "No stream on " + getUserPath());
                }
            }
            catch (Exception e) {
                Log.e("3c.files", "Failed to get MIME type of " + getUserPath(), e);
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        if (type == null || type.contains("null")) {
            return "unknown";
        }
        
        return type;
    }

    @Override
    public String lastError() {
        return last_error;
    }

    /**
     * Returns the lowercased text after the last dot. "photo.JPG" gives "jpg", "archive.tar.gz"
     * gives "gz", and a name without a dot or a null name gives "".
     */
    @Override
    public String getExtension() {
        String name = getName();
        if (name != null) {
            // split at .
            int p = name.lastIndexOf('.');
            if (p != -1 && p < name.length()) {
                return name.substring(p + 1).toLowerCase(Locale.US);
            }
        }
        return "";
    }

    @Override
    public String[] list() {
        // Uses the filtered listing with no filter and keeps only the names. A null listing
        // becomes an empty array.
        ilib3c_file [] z = listFiles(null);
        if (z != null)
        {
            String [] zs = new String[z.length];
            for (int i=0; i<zs.length; i++)
			{
				zs[i] = z[i].getName();
			}
            return zs;
        }
        return new String[] {};
    }

    @Override
    public String[] list(iat_file_filter filter) {
        // The filter is called once per entry with this directory and the entry's name, so it must
        // not be null. Only the names of accepted entries are returned, in listing order.
        ilib3c_file[] files = listFiles();
        if (files != null) {
            ArrayList<ilib3c_file> list = new ArrayList<ilib3c_file>();
            for (ilib3c_file file : files) {
                if (filter.accept(this, file.getName()))
                    list.add(file);
            }
            String [] ret = new String[list.size()];
            for (int i=0; i<ret.length; i++)
			{
				ret[i] = list.get(i).getName();
			}
            return ret;
        }
        return new String[] {};
    }

    @Override
    public ilib3c_file[] listFiles() {
        // A null filter stands for no filtering.
        return listFiles(null);
    }

    @Override
    public Uri getUri() {
        String path = getPath();
        if (path != null) {
            return Uri.parse(path);
        }
        return null;
    }

    @Override
    public boolean isContained(HashMap<ilib3c_file, lib3c_file_details> files) {
        // Linear scan of the keys using path-based equals, so a different instance with the same
        // path still matches. An empty map returns false.
        for (ilib3c_file file : files.keySet()) {
            if (equals(file)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ilib3c_file getCanonicalFile() {
        return this;
    }

    @Override
    public at_compressed_file getCompressedFile() {
        return null;
    }

    @Override
    public FileDescriptor getFileDescriptor() {
        return null;
    }

    @Override
    public File getLocalFile() {
        return null;
    }

    @Override
    public lib3c_random_stream getRandomInputStream() {
        return null;
    }

    @Override
    public String getUserInfo() {
        return null;
    }

    @Override
    public String getZipPath() {
        return null;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isSAF() {
        return false;
    }

    @Override
    public boolean isSD(String[] external_sd_cards) {
        return false;
    }

    @Override
    public boolean isZIP() {
        return false;
    }

    /**
     * Callback passed as the filter to listFiles. call_back receives the parent and a name array
     * and returns whether to accept, and error receives a message text.
     */
    public interface at_file_call_back {
        boolean call_back(ilib3c_file parent, String[] dirname);

        void error(String message);
    }

}
