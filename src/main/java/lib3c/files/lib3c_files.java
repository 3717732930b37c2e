/*
 * Static file helpers used across the app: they map plain storage paths onto Storage Access
 * Framework documents through the app's persisted tree grants, list mounted storage volumes, build
 * shareable Uris, and look up or delete MediaStore rows. Archive helpers unpack ZIP, TAR and GZIP
 * files; when a destination cannot be opened directly they write to a temporary file and copy it
 * into place through lib3c_2. On destinations outside SD card mounts, lib3c_2 also applies mode,
 * owner and SELinux context. The command installers copy a bundled asset into the app data
 * directory and unpack it into /data/local/binaries through extractZipFile, moving the work to a
 * low-priority thread when called on the main thread. The path-to-document cache, the SELinux
 * flag, the last progress value and the installed flag are static and shared by every caller; only
 * doInstallCmdFiles is synchronized.
 */
package lib3c.files;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lib3c.files.data.lib3c_file_details;
import lib3c.files.utils.lib3c_mount_info;
import lib3c.lib3c_2;
import lib3c.lib3c_utils;
import lib3c.os.ilib3c_task_progress;
import lib3c.os.lib3c_task;
import lib3c.shell.lib3c_shell_runner;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

@SuppressWarnings("WeakerAccess")
public class lib3c_files
{
    public static final String TAG = "3c.files";
    /**
     * Both sizes are mutable statics, but STREAM_BUFFER_SIZE is computed once at class
     * initialisation (65536 * 16 = 1048576), so changing BUFFER_SIZE later leaves it unchanged.
     */
    public static int BUFFER_SIZE = 64 * 1024;
    public static int STREAM_BUFFER_SIZE = BUFFER_SIZE * 16;
    /**
     * doInstallCmdFiles reads this name with ".zip" replaced by ".mp3" to find the bundled asset,
     * and uses the name unchanged as the copy's file name in the data directory.
     */
    public static final String CMD_ZIP_FILE   = "cmds.zip";

    public static void write(OutputStream os, String s) throws IOException
    {
        // String.getBytes() encodes with the platform default charset, and the stream is neither
        // flushed nor closed here.
        os.write(s.getBytes());
    }

    /**
     * Reads one byte at a time and casts each byte straight to a char, so multi-byte UTF-8 text is
     * not decoded. A NUL byte ends the line just as end of stream does, and '\r' is dropped
     * wherever it appears, so "ab\r\n" yields "ab".
     */
    public static String readLine(InputStream is) throws IOException
    {
        StringBuilder buf = new StringBuilder();
        int c;
        while ((c = is.read()) > 0 && c != (int) '\n')
            if (c != (int) '\r')
                buf.append((char)c);
        // Null is returned only when nothing was collected and the loop stopped on end of stream
        // or NUL. A bare "\n" stops with c == '\n', so it yields "" rather than null.
        if (buf.length() == 0 && c <= 0)
            return null;
        return buf.toString();
    }

     /**
      * Keyed by full paths and by intermediate directory paths built during the walk. Entries
      * whose document no longer exists are removed when they are found. Static and unsynchronized,
      * so concurrent mapping calls share it without locking.
      */
     private static final HashMap<String, DocumentFile> mappings = new HashMap<>();

     @SuppressWarnings("deprecation")
     static DocumentFile mapFileToDocument(Context context, ilib3c_file file)
     {
        if (file == null) return null;
        // A null file gives null. Otherwise the file's path string goes through the full mapping
        // below.
        return mapFileToDocument(context, file.getPath());
     }
    
    @Nullable
    public static String mapFileToPath(Context context, String path)
    {
        // Falls back to the unchanged input when no document is found, so callers get either a
        // content Uri string or the original path; a null path comes back as null.
        DocumentFile df = mapFileToDocument(context, path);
        if (df != null) return df.getUri().toString();
        return path;
    }

    // Maps a file path to a Storage Access Framework document using the persisted tree permissions
    @SuppressWarnings({"deprecation", "IfCanBeSwitch"})
    @Nullable
    public static DocumentFile mapFileToDocument(Context context, String path)
    {
        if (path == null)
        {
            Log.v("3c.lib", "Cannot map file NULL path to SAF");
            return null;
        }

        // Only paths outside /dev, /data, /system and /vendor that are not already content Uris
        // are considered. Every other path skips to the final "no supported path" return.
        if (!path.startsWith("/dev/") && !path.startsWith("/data/") &&
            !path.startsWith("/system/") && !path.startsWith("/vendor/") &&
            !path.startsWith("content://"))
        {
            // Files inside the app's external cache directory are never mapped. The second branch
            // only logs when a path mentions "cache" without lying in that directory.
            File cache = context.getExternalCacheDir();
            if (cache != null && path.startsWith(cache.toString()))
            {
                Log.v("3c.lib", "Cannot map cache directory");
                return null;
            }
            else if (path.contains("cache"))
                Log.v("3c.lib", "Not cache directory: " + cache);

            // SAF tree permissions
            List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
            // Without any persisted grant no tree exists to search, so mapping ends here.
            if (permissions.size() == 0)
            {
                Log.v("3c.lib", "Cannot map file " + path + " to SAF, no permissions");
                return null;
            }
            // The Exception object is created only so the log line carries the caller's stack
            // trace.
            Log.v("3c.lib", "Mapping file " + path + " to SAF", new Exception());

            // A cache hit returns only while the document still exists. A stale or null entry is
            // dropped and this call returns null without walking again, so only the next call with
            // the same path rebuilds the mapping.
            if (mappings.containsKey(path))
            {
                DocumentFile doc = mappings.get(path);
                if (doc != null)
                {
                    if (doc.exists())
                    {
                        Log.v("3c.lib", "Return final document Uri from hashmap " + doc.getUri() + " for " + path);
                        return doc;
                    }

                    Log.v("3c.lib", "Return non-existing document Uri from hashmap " + doc.getUri());
                }

                mappings.remove(path);
                return null;
            }

            // Both arrays come from the same volume walk, raw mount paths and volume names, so
            // index i in one matches index i in the other as long as the volume states did not
            // change between the two calls.
            String[] rawPaths = getStoragePathList(context);
            String[] paths = getStorageList(context);
            if (rawPaths.length == 0 || paths.length == 0)
            {
                // Fall back to the primary and secondary external files directories
                String primary;
                String secondary;

                // Fallback when enumeration found nothing. The primary root is derived from the
                // app's external files directory, and the secondary directory with "/storage/"
                // removed becomes the volume id, e.g. "/storage/ABCD-1234" gives "ABCD-1234".
                primary = lib3c_mount_info.getExternalFilesDir(context).replace("Android/data", "");
                secondary = lib3c_mount_info.getSecondaryExternalFilesDir(context);
                Log.v("3c.lib", "Using SD paths " + primary + " and " + secondary);
                if (secondary != null)
                {
                    secondary = secondary.replace("/Android/data", "");
                    String uuid = secondary.replace("/storage/", "");
                    rawPaths = new String[] { primary, secondary };
                    paths =    new String[] { "primary", uuid };
                }
                else
                {
                    rawPaths = new String[] { primary };
                    paths =    new String[] { "primary" };
                }
            }

            // If no volume root prefixes the path, uuid stays "/tree/" and rel_path stays empty,
            // so only a grant with nothing after its volume marker can match below.
            int index = 0;
            String uuid = "/tree/";
            String root = "";
            String rel_path = "";
            for(String rawpath : rawPaths)
            {
                // The first volume root that prefixes the path wins. Example: path
                // "/storage/emulated/0/Music/a.mp3" with root "/storage/emulated/0" named
                // "primary" gives uuid "/tree/primary%3A", rel_path "Music/a.mp3" and root
                // "/storage/emulated/0/".
                if (path.startsWith(rawpath))
                {
                    uuid = "/tree/" + paths[index] + "%3A";
                    rel_path = path.substring(rawpath.length());
                    root = path.substring(0,rawpath.length());
                    if (rel_path.startsWith("/"))
                    {
                        rel_path = rel_path.substring(1);
                        root += "/";
                    }

                    // A match at volume position 6 or later returns null instead of searching
                    // grants.
                    if (index > 5)
                    {
                        return null;
                    }
                    break;
                }
                index++;
            }

            Log.v("3c.lib", "Got SD content path " + uuid + " vs " + root + " " + rel_path);
            for (UriPermission permission : permissions)
            {
                Log.v("3c.lib", "Got uri permission " + permission.getUri());
                String content = permission.getUri().toString();
                // Finds the volume marker inside the grant Uri; what follows it is the
                // percent-encoded folder the tree covers inside that volume. Example: a grant
                // ending in "/tree/primary%3AMusic" gives enc_prefix "Music".
                int start = content.indexOf(uuid);
                if (start == -1) continue;
                start += uuid.length();

                String enc_prefix = content.substring(start);
                // The single-argument URLDecoder.decode uses the platform default charset and
                // turns '+' into a space.
                String base_path = URLDecoder.decode(enc_prefix);
                // The prefix must end at a path component, so a grant on "Music" does not match
                // rel_path "MusicOld/a.mp3".
                if (rel_path.startsWith(base_path) && (base_path.isEmpty() ||
                        rel_path.length() == base_path.length() || rel_path.charAt(base_path.length()) == '/'))
                {
                    // The walk starts at the granted tree's root document. path_root is the
                    // granted folder part of rel_path, and extra is what remains: rel_path
                    // "Music/Album/a.mp3" with base_path "Music" gives path_root "Music" and extra
                    // "/Album/a.mp3".
                    DocumentFile doc = DocumentFile.fromTreeUri(context, permission.getUri());
                    String path_root = rel_path.substring(0, base_path.length());
                    String extra = rel_path.substring(base_path.length());
                    if (doc != null)
                    {
                        Log.v("3c.lib", "Got document root " + doc.getUri() + " extra " + extra +
                                " building expected document with " + permission.getUri() + extra);

                        // Each pass takes the text before the next '/' as one component, resolves
                        // it under doc, appends it to root and trims extra. With extra
                        // "/Album/a.mp3" the first component is "" at index 0, which leaves doc at
                        // the tree root.
                        index = extra.indexOf("/");
                        while (doc != null && extra.length() > 0)
                        {
                            String dir = extra;
                            if (index != -1)
                            {
                                dir = extra.substring(0, index);
                            }
                            Log.v("3c.lib", "Searching file " + dir + " in " + doc.getUri());
                            // A cached document under root + dir lets the pass skip listing the
                            // directory.
                            if (!mappings.containsKey(root + dir))
                            {
                                // an empty component (leading slash) keeps the current document
                                if (index != 0)
                                {
                                    // Listing the children is needed because names are compared
                                    // case-insensitively.
                                    DocumentFile found = fixFindFile(doc, dir);
                                    // When a component starting with "data" is not found by
                                    // listing, the document is built directly from a Uri string
                                    // plus the remaining extra. Only a lib3c_document that really
                                    // exists is accepted, and it is cached under the full path.
                                    if (found == null && (extra.startsWith("data/") || extra.equals("data")))
                                    {
                                        String uristr = doc.getUri().toString();
                                        int prim = uristr.lastIndexOf("primary%3A");
                                        if (prim != -1)
                                        {
                                            // prim + 10 skips the ten characters of "primary%3A",
                                            // so only the last encoded colon after "primary"
                                            // becomes a literal colon.
                                            uristr = uristr.substring(0, prim) + "primary:" + uristr.substring(prim + 10);
                                        }
                                        Log.v("3c.lib", "Found special Uri " + uristr + "/" + extra);
                                        ilib3c_file file = lib3c_file_helper.create(uristr, extra);
                                        if (file instanceof lib3c_document)
                                        {
                                            DocumentFile special = ((lib3c_document) file).mDocument;
                                            if (special.exists())
                                            {
                                                mappings.put(path, special);
                                                return special;
                                            }
                                        }
                                        // A "data" lookup that fails ends the walk for this grant,
                                        // and the outer loop moves on to the next permission.
                                        doc = null;
                                    }
                                    else
                                        doc = found;
                                    // Intermediate directories are cached so later paths below
                                    // them can skip the directory listing.
                                    if (doc != null)
                                            mappings.put(lib3c_file_helper.concat(root + path_root, dir), doc);
                                }
                                Log.v("3c.lib", "Found document " + doc + " matching " + root + " " + path_root + " " + dir);
                            }
                            else
                            {
                                doc = mappings.get(root + dir);
                                if (doc != null && doc.exists())
                                {
                                    Log.v("3c.lib", "Got hashmap document " + doc + " remaining " + extra + " from " + root);
                                }
                                else
                                {
                                    mappings.remove(root + dir);
                                    doc = null;
                                    Log.v("3c.lib", "Got hashmap document null remaining " + extra);
                                }
                            }
                            // root grows by one component per pass, so later cache keys name
                            // deeper directories.
                            root += dir + "/";
                            if (index != -1)
                                extra = extra.substring(index + 1);
                            else
                                extra = "";
                            index = extra.indexOf("/");
                        }

                        // Only a walk that resolves every component is cached under the full path
                        // and returned. A walk that breaks off falls through to the next grant.
                        if (doc != null)
                        {
                            Log.v("3c.lib", "Got final document Uri from root " + doc.getUri() + " actual path " + path);
                            mappings.put(path, doc);
                            return doc;
                        }
                    }
                }
                else
                {
                    Log.v("3c.lib", "Not permission granted here " + rel_path + " vs " + base_path + " != " + base_path);
                }
            }
            // Reached when no grant's folder covers the path or when every matching walk failed.
            Log.v("3c.lib", "No URI permission defined!");
            return null;
        }

        Log.v("3c.lib", "Cannot map file " + path + " to SAF, no supported path");
        return null;
    }

    @Nullable
    public static DocumentFile fixFindFile(DocumentFile doc, String dir)
    {
        // Every call lists the whole directory and returns the first child, in listing order,
        // whose name matches ignoring case. A directory that cannot be listed gives null.
        DocumentFile[] files = doc.listFiles();
        if (files != null) for (DocumentFile item : files)
        {
            String name = item.getName();
            if (name != null && name.equalsIgnoreCase(dir)) return item;
        }
        return null;
    }

    @NonNull
    private static String[] getStorageList(Context context)
    {
        // Returns volume names (uuid, or "primary"/"secondary") in the same order as
        // getStoragePathList returns paths.
        return getStorageList(context, true);
    }
    
    @NonNull
    public static String[] getStoragePathList(Context context)
    {
        // Returns the mount paths of mounted volumes, in the same order as the private name list.
        return getStorageList(context, false);
    }
    
    @NonNull
    private static String[] getStorageList(Context context, boolean names)
    {
        // list of all storages
        ArrayList<String> _storagelist = new ArrayList<>();
        
        // look for mount points and enumerate them
        try
        {
            // List all storage dirs, then select internal and external
            StorageManager mng = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (mng != null)
            {
                Class<? extends StorageManager> cls = mng.getClass();

                StorageVolume[] vols;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    vols = mng.getStorageVolumes().toArray(new StorageVolume[0]);
                }
                else
                {
                    @SuppressWarnings("JavaReflectionMemberAccess")
                    Method methodGetPaths = cls.getDeclaredMethod("getVolumeList");
                    methodGetPaths.setAccessible(true);
                    vols = (StorageVolume[]) methodGetPaths.invoke(mng);
                }
                if (vols != null)
                {
                    Method methodPath = null;
                    Method methodState = null;
                    Method methodUuid = null;
                    Method methodDir = null;
                    for (StorageVolume vol : vols)
                    {
                        String path, state, uuid;
                        // From API 30 the volume directory comes from getDirectory as a File;
                        // earlier releases expose a String path through getPath.
                        if (lib3c_utils.isMinAPI(30)) {
                            if (methodDir == null) {
                                methodDir = vol.getClass().getDeclaredMethod("getDirectory");
                                methodDir.setAccessible(true);
                            }
                            path = ((File)methodDir.invoke(vol)).getPath();
                        } else {
                            if (methodPath == null) {
                                methodPath = vol.getClass().getDeclaredMethod("getPath");
                                methodPath.setAccessible(true);
                            }
                            path = (String)methodPath.invoke(vol);
                        }

                        if (methodState == null)
                        {
                            methodState = vol.getClass().getDeclaredMethod("getState");
                            methodState.setAccessible(true);
                        }
                        if (methodUuid == null)
                        {
                            methodUuid = vol.getClass().getDeclaredMethod("getUuid");
                            methodUuid.setAccessible(true);
                        }

                        state = (String)methodState.invoke(vol);
                        uuid = (String)methodUuid.invoke(vol);

                        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
                        boolean readonly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                        // A volume without uuid is named "primary" when nothing has been added
                        // yet, otherwise "secondary". The count covers only mounted volumes
                        // already added, so unmounted volumes earlier in the list do not shift the
                        // names.
                        if (uuid == null)
                            uuid = (_storagelist.size() == 0) ? "primary" : "secondary";

                        Log.v("3c.lib", "Volume " + uuid + " path " + path + " state: " + state + " mounted " + mounted + " read only " + readonly);

                        // Fix path on legacy devices
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && path != null) {
                            File volume = new File(path.replace("/0", "/legacy"));
                            if (volume.exists() && volume.isDirectory()) {
                                Log.d(TAG, "Using Volume path " + volume.getPath());
                                path = volume.getPath();
                            }
                        }
                        // Volumes in any other state are left out of both lists. The names flag
                        // picks which value is recorded, so both lists keep the same positions.
                        if (mounted || readonly)
                        {
                            // Save volume UID
                            if (names) _storagelist.add(uuid);
                            else _storagelist.add(path);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("3c.lib", "Error retrieving storage list", ex);
        }
        return _storagelist.toArray(new String[0]);
    }

    @SuppressWarnings("unused")
    public static Uri getUriFromFile(Context context, ilib3c_file file)
    {
        // A backing local File is preferred; otherwise the path string is wrapped in a new File.
        File local = file.getLocalFile();
        if (local != null) return getUriFromFile(context, local);
        return getUriFromFile(context, file.getPath());
    }

    @SuppressWarnings("unused")
    public static Uri getUriFromFile(Context context, String path)
    {
        return getUriFromFile(context, new File(path));
    }

    @NonNull
    public static Uri getUriFromFile(Context context, File full_path)
    {
        try
        {
            File path = full_path;
            if (!path.getPath().endsWith("/"))
            {
                path = new File(path.getPath() + '/');
            }

            // From Android M the app's FileProvider, with authority packageName + ".fileprovider",
            // builds a content Uri; it throws for a path outside its configured roots, which leads
            // to the catch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", path);
            }
            else
            {
                return Uri.fromFile(path);
            }
        }
        catch (Exception ex)
        {
            // On Android M and later a failed FileProvider lookup is retried through the SAF
            // mapping. If that also fails, or before M, a plain file Uri is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                DocumentFile doc = mapFileToDocument(context, lib3c_file_create.create(full_path.getPath()));
                if (doc != null) return doc.getUri();
                Log.w("3c.lib", "Failed to get Uri using FileProvider or SAF for " + full_path.getPath(), ex);
            }
            return Uri.fromFile(full_path);
        }
    }

    @SuppressWarnings("unused")
    public static ilib3c_file getTemporaryFile(Context context, ilib3c_file filename)
    {
        return getTemporaryFile(context, filename, filename);
    }

    /**
     * Puts the temporary copy next to the app's own Android/data folder on the same storage root
     * as the original, keeping the file name. A path containing "0000-0000" never uses its root.
     * When no root matches, the file goes to the cache directory instead.
     */
    public static ilib3c_file getTemporaryFile(Context context, ilib3c_file filename, ilib3c_file original)
    {
        // get name
        String name = filename.getName();
        String[] roots = getStoragePathList(context);
        for (String root : roots)
        {
            // Example: original "/storage/emulated/0/x/a.zip" under root "/storage/emulated/0"
            // gives "/storage/emulated/0/Android/data/<package>/a.zip".
            if (original.getPath().startsWith(root) && !original.getPath().contains("0000-0000"))
                return lib3c_file_create.create(root + "/Android/data/" + context.getPackageName() + "/" + name);
            // Fix path on legacy devices
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && original.getPath().startsWith(root.replace("/0", "/legacy")))
                return lib3c_file_create.create(root.replace("/0", "/legacy") + "/Android/data/" + context.getPackageName() + "/" + name);
        }

        String path;
        // Before Android M the internal cache is used. From M the external cache is preferred,
        // with the internal cache when none is available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            path = context.getCacheDir().getPath() + "/" + name;
        }
        else
        {
            File cache = context.getExternalCacheDir();
            if (cache == null) cache = context.getCacheDir();

            path = cache.getPath() + "/" + name;
        }

        Log.w("3c.lib", "Using temporary cache file " + path + " instead of " + filename.getPath());
        return lib3c_file_create.create(path);
    }

    // sums the sizes of the file and everything below it
    public static long getTotalSize(ilib3c_file file, lib3c_task<?,?,?> task)
    {
        if (task != null && task.isCancelled()) return 0;
        ArrayList<ilib3c_file> dirs = new ArrayList<>();
        dirs.add(file);
        long sum = 0;
        for(int i = 0; i < dirs.size(); i++)
        {
            file = dirs.get(i);
            // The starting entry (i == 0) is measured even if it is a link. A queued link is
            // skipped here, so a link to a file counts only its 4096.
            if (i != 0 && !file.getCanonicalPath().equals(file.getAbsolutePath()))
            {
                continue;
            }
            else
            {
                // determine fast in case we can
                lib3c_file_details details = lib3c_file_details.findFileDetails(file);
                // A missing details record or a size of -1 means the size is unknown and must be
                // computed by listing.
                if (details == null || details.size == -1)
                {
                    if (task != null && task.isCancelled()) return 0;
                    ilib3c_file[] files = file.listFiles();
                    if (task != null && task.isCancelled()) return 0;
                    if (files != null)
                    {
                        for (ilib3c_file cur : files)
                        {
                            if (task != null && task.isCancelled()) return 0;
                            // don't recurse symlinks!
                            if (!cur.isDirectory() && cur.getCanonicalPath().equals(cur.getAbsolutePath()))
                                sum += cur.length();
                            else
                            {
                                dirs.add(cur);
                                sum += 4096;
                            }
                        }
                    }
                }
                else
                    sum += details.size;
            }
        }
        return sum;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean deleteFileFolder(ilib3c_file file)
    {
        Log.w(TAG, "Ready to delete " + file.getUserPath() + " - " + file.isDirectory());
        // a link to a folder is deleted itself, never what it points to
        if (file.isDirectory() && !file.isLink())
        {
            ilib3c_file[] children = file.listFiles();
            if (children != null)
                for (ilib3c_file child : children)
                {
                    if (!deleteFileFolder(child))
                    {
                        Log.w(TAG, "Cannot delete " + child.getUserPath() + " from " + child);
                        return false;
                    }
                }
        }

        // The result of deleting this entry itself is returned; for a directory that only works
        // once its children are gone.
        return file.delete();
    }

    /**
     * Accepts only a single matching row. A path that matches several rows yields null. The
     * argument goes to LIKE, so '%' and '_' in the path act as wildcards. The second query matches
     * the file name against DISPLAY_NAME.
     */
    private static Uri getContentUri(Context context, Uri uri, String file_path)
    {
        // First pass: match the stored file path column against the full path.
        Cursor cur = context.getContentResolver().query(uri,
                                                        new String[] {MediaStore.Images.ImageColumns._ID},
                                                        MediaStore.Images.ImageColumns.DATA + " LIKE ?",
                                                        new String[]{file_path},
                                                        null);
        Uri full_uri = null;
        if (cur != null)
        {
            // A single row gives a Uri built by appending the row id to the collection Uri, e.g.
            // collection + "/42". No rows or several rows leave full_uri null.
            if (cur.getCount() == 1)
            {
                if(cur.moveToFirst())
                {
                    Log.i(TAG, "Found item for " + file_path + " in " + uri + " count " + cur.getCount());
                    full_uri = Uri.parse(uri + "/" + cur.getString(0));
                }
            }
            cur.close();
        }
        // The name-only query runs only when the path query found no single row.
        if (full_uri == null)
        {
            cur = context.getContentResolver().query(uri,
                    new String[] {MediaStore.Images.ImageColumns._ID},
                    MediaStore.Images.ImageColumns.DISPLAY_NAME + " LIKE ?",
                    new String[]{new File(file_path).getName()},
                    null);
            if (cur != null)
            {
                if (cur.getCount() == 1)
                {
                    if(cur.moveToFirst())
                    {
                        Log.i(TAG, "Found item for " + file_path + " in " + uri + " count " + cur.getCount());
                        full_uri = Uri.parse(uri + "/" + cur.getString(0));
                    }
                }
                cur.close();
            }
        }
        return full_uri;
    }

    /**
     * Backslash is escaped first, then '%' and '_', so the LIKE pattern matches the path
     * literally; escaping the backslash last would double the escapes just added. Example: "a_b%"
     * becomes "a\_b\%". Returns the number of rows deleted.
     */
    private static int deleteContentUri(Context context, Uri uri, String file_path)
    {
        return context.getContentResolver().delete(uri,
                                                   MediaStore.Images.ImageColumns.DATA + " LIKE ? ESCAPE '\\'",
                                                   new String[] {file_path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")});
    }

    @SuppressWarnings("unused")
    public static Uri getContentUri(Context context, ilib3c_file file)
    {
        Log.d(TAG, "Check content for " + file.getCanonicalPath() + " name " + file.getName() + " mime " + file.getMimeType());
        Uri full_uri = getContentUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getCanonicalPath());
        if (full_uri != null) return full_uri;
        full_uri = getContentUri(context, MediaStore.Images.Media.INTERNAL_CONTENT_URI, file.getCanonicalPath());
        if (full_uri != null) return full_uri;

        full_uri = getContentUri(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file.getCanonicalPath());
        if (full_uri != null) return full_uri;
        full_uri = getContentUri(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, file.getCanonicalPath());
        if (full_uri != null) return full_uri;

        full_uri = getContentUri(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file.getCanonicalPath());
        if (full_uri != null) return full_uri;
        full_uri = getContentUri(context, MediaStore.Video.Media.INTERNAL_CONTENT_URI, file.getCanonicalPath());
        if (full_uri != null) return full_uri;

        full_uri = getContentUri(context, MediaStore.Files.getContentUri("external"), file.getCanonicalPath());
        if (full_uri != null) return full_uri;
        full_uri = getContentUri(context, MediaStore.Files.getContentUri("internal"), file.getCanonicalPath());
        if (full_uri != null) return full_uri;
        return null;
    }

    @SuppressWarnings("unused")
    public static void deleteContentUri(Context context, ilib3c_file file)
    {
        int count;

        count = deleteContentUri(context, MediaStore.Images.Media.getContentUri("external"), file.getCanonicalPath());
        if (count == 0) count = deleteContentUri(context, MediaStore.Images.Media.getContentUri("internal"), file.getCanonicalPath());

        if (count == 0) count = deleteContentUri(context, MediaStore.Audio.Media.getContentUri("external"), file.getCanonicalPath());
        if (count == 0) count = deleteContentUri(context, MediaStore.Audio.Media.getContentUri("internal"), file.getCanonicalPath());

        if (count == 0) count = deleteContentUri(context, MediaStore.Video.Media.getContentUri("external"), file.getCanonicalPath());
        if (count == 0) count = deleteContentUri(context, MediaStore.Video.Media.getContentUri("internal"), file.getCanonicalPath());

        if (count == 0) count = deleteContentUri(context, MediaStore.Files.getContentUri("external"), file.getCanonicalPath());
        if (count == 0) deleteContentUri(context, MediaStore.Files.getContentUri("internal"), file.getCanonicalPath());
    }

    /**
     * Null until the first check, then holds the cached answer for the rest of the process; it is
     * never refreshed.
     */
    private static Boolean isSecurityEnforced = null;

    public static boolean isSecurityEnforced()
    {
        if (isSecurityEnforced == null)
        {
            ilib3c_file enforce = lib3c_file_create.create("/sys/fs/selinux/enforce");
            // A missing enforce file counts as not enforcing; any nonzero value read from it
            // counts as enforcing.
            isSecurityEnforced = enforce.exists() && lib3c_file_readers.readFileInt(enforce.getPath()) != 0;
        }
        return isSecurityEnforced;
    }

    public static boolean isBinarySecurityEnforced()
    {
        // True only when SELinux is enforcing and root is available.
        return isSecurityEnforced() && lib3c_2.root_available;
    }

    public static boolean extractZipFile(Context context, String zipfile_name, String destination)
    {
        // The boolean overloads treat only -1, an exception, as failure, so an empty archive or a
        // missing archive (0 items) still returns true.
        return extractZipFile(context, zipfile_name, "", null, null, null, destination, null, null) != -1;
    }

    public static boolean extractZipFile(Context context, String zipfile_name, String destination, lib3c_task<Void, Object, Void> task)
    {
        return extractZipFile(context, zipfile_name, "", null, null, null, destination, null, task) != -1;
    }

    public static boolean extractZipFile(Context context, String zipfile_name, String destination, String permission, String selinux_context, @Nullable FilenameFilter filter)
    {
        return extractZipFile(context, zipfile_name, "", null, permission, selinux_context, destination, filter, null) != -1;
    }

    public static int extractZipFile(Context context, String zipfile_name, String contents_prefix, String owner_group, String permission, String selinux_context, String destination, @Nullable FilenameFilter filter)
    {
        return extractZipFile(context, zipfile_name, contents_prefix, owner_group, permission, selinux_context, destination, filter, null);
    }

    /**
     * Returns the number of regular files written, 0 when the archive is missing, or -1 on any
     * exception. Entries must start with contents_prefix, which is removed from the target name,
     * and must pass the filter. Entries with a ".." component are skipped. Cancellation through
     * showProgress stops the loop, deletes the partial file and leaves it out of the count.
     */
    public static int extractZipFile(Context context, String zipfile_name, String contents_prefix, String owner_group, String permission, String selinux_context, String destination, @Nullable FilenameFilter filter, lib3c_task<Void, Object, Void> task)
    {
        if (contents_prefix == null) contents_prefix = "";

        int cp_len = contents_prefix.length();

        // Dropping one trailing slash keeps a single separator when entry names are joined below.
        if (destination.endsWith("/"))
            destination = destination.substring(0, destination.length() - 1);

        // check whether the destination is on an SD card mount
        boolean sdcard = false;
        // On SD card mounts the chmod, chown and chcon steps are all skipped.
        for (String mount : new lib3c_mount_info(context).getSDMountPoints())
            if (destination.startsWith(mount))
            {
                sdcard = true;
                break;
            }

        ilib3c_file file = lib3c_file_create.create(zipfile_name);
        int items = 0;
        if (file.exists())
        {
            ZipInputStream zin = null;
            OutputStream out = null;
            try
            {
                Log.i(TAG, "Extracting ZIP file " + zipfile_name + " from " + file + " to " + destination + " (notifying on " + task + ")");
                // total_bytes is the compressed archive size. extracted_bytes is estimated by
                // scaling each uncompressed read by the entry's compression ratio, so both count
                // in compressed units.
                long total_bytes = file.length();
                long extracted_bytes = 0;
                zin = new ZipInputStream(new BufferedInputStream(file.getInputStream(), BUFFER_SIZE));
                ZipEntry ze;
                while ((ze = zin.getNextEntry()) != null)
                {
                    String name = ze.getName();
                    if (!isRelativeEntryName(name))
                    {
                        Log.w(TAG, "Skipping ZIP entry " + name + " outside of " + destination);
                        continue;
                    }
                    // Example: prefix "bin/" and entry "bin/tools/x" give destination +
                    // "/tools/x". An empty prefix accepts every entry unchanged.
                    if (cp_len == 0 || name.startsWith(contents_prefix))
                    {
                        String local_file = destination + "/" + name.substring(cp_len);

                        // The filter gets a null directory and the full entry name, prefix
                        // included.
                        if (filter == null || filter.accept(null, name))
                        {
                            Log.i(TAG, "Possibly extracting file " + name + " to " + local_file);
                            ilib3c_file dest_file = lib3c_file_create.create(local_file);
                            ilib3c_file parent = dest_file.getParentFile();
                            // Parents are made with mkdirs first. Only when that fails is
                            // lib3c_2.mkdir used, followed off SD card by mode 777 and, when
                            // SELinux enforces, the given context.
                            if (!parent.exists())
                            {
                                if (!parent.mkdirs())
                                {
                                    lib3c_2.mkdir(parent.getPath());
                                    if (!sdcard)
                                    {
                                        lib3c_2.chmod(true, false, "777", parent.getPath());
                                        if (isSecurityEnforced() && selinux_context != null)
                                            lib3c_2.chcon(false, selinux_context, parent.getPath());
                                    }
                                }
                            }
                            // Called once per entry before extraction; true means the task was
                            // cancelled and extraction stops.
                            if (showProgress(total_bytes, extracted_bytes, task))
                                break;

                            // Directory entries on an SD card mount are not created here; their
                            // folders appear only as parents of later files.
                            if (ze.isDirectory())
                            {
                                // Directory
                                if (!sdcard)
                                {
                                    if (dest_file.exists())
                                    {
                                        // A regular file standing where a directory entry belongs
                                        // is deleted and replaced by the directory.
                                        if (!dest_file.isDirectory())
                                        {
                                            dest_file.delete();
                                            dest_file.mkdirs();
                                        }
                                    }
                                    else
                                    {
                                        lib3c_2.mkdir(local_file);
                                    }
                                    if (!sdcard)
                                    {
                                        lib3c_2.chmod(lib3c_2.root_available, false, "777", local_file);
                                        if (selinux_context != null && isSecurityEnforced())
                                            lib3c_2.chcon(false, selinux_context, local_file);
                                    }
                                }
                            }
                            else
                            {
                                double compression_rate;
                                long uncompressed_size = ze.getSize();
                                // Example: 300 compressed and 1000 uncompressed bytes give 0.3, so
                                // reading 1000 bytes adds 300 to extracted_bytes. A zero size or
                                // zero ratio falls back to 0.75.
                                if (uncompressed_size != 0)
                                    compression_rate = ze.getCompressedSize() / (double)ze.getSize();
                                else
                                    compression_rate = 0.75;
                                if (compression_rate == 0.0)
                                    compression_rate = 0.75;

                                // File
                                try
                                {
                                    // Any exception, or a null stream, while opening the
                                    // destination means the entry is written to a temporary file
                                    // instead.
                                    out = lib3c_file_create.create(local_file).getOutputStream();
                                    if (out != null)
                                        out = new BufferedOutputStream(out, BUFFER_SIZE);
                                }
                                catch (Exception e)
                                {
                                    // Failed to write to file
                                    out = null;
                                }

                                // Need temporary file
                                ilib3c_file temp = null;
                                // The temporary file is written with a plain FileOutputStream and
                                // later copied over the real destination through lib3c_2.
                                if (out == null)
                                {
                                    temp = lib3c_files.getTemporaryFile(context, dest_file);
                                    out = new BufferedOutputStream(new FileOutputStream(temp.getPath()), BUFFER_SIZE);
                                }

                                byte[] buffer = new byte[BUFFER_SIZE];
                                int read;
                                boolean cancelled = false;
                                while ((read = zin.read(buffer, 0, buffer.length)) > 0)
                                {
                                    out.write(buffer, 0, read);
                                    // The compound assignment casts the double sum back to long,
                                    // so each update truncates. 65536 bytes at ratio 0.3 adds
                                    // 19660.
                                    extracted_bytes += read * compression_rate;
                                    if (showProgress(total_bytes, extracted_bytes, task))
                                    {
                                        cancelled = true;
                                        break;
                                    }
                                }
                                // The entry and output are closed before the cancel check so that
                                // a partial file can be deleted.
                                zin.closeEntry();
                                out.close();
                                if (cancelled)
                                {
                                    if (temp != null) temp.delete();
                                    else dest_file.delete();
                                    break;
                                }

                                if (temp != null && temp.exists())
                                {
                                    // The temporary file is copied through lib3c_2 without root
                                    // and then removed.
                                    lib3c_2.cp(false, temp.getPath(), local_file);
                                    temp.delete();
                                }

                                // Off SD card each non-null setting is applied to the extracted
                                // file. The file's chcon does not check SELinux enforcement,
                                // unlike the directory branch.
                                if (!sdcard)
                                {
                                    if (owner_group != null) lib3c_2.chown(true, false, owner_group, "", local_file);
                                    if (permission != null) lib3c_2.chmod(true, false, permission, local_file);
                                    if (selinux_context != null) lib3c_2.chcon(false, selinux_context, local_file);
                                }
                                items++;
                            }
                            Log.i(TAG, "Adding extracted size " + ze.getCompressedSize() + " = " + extracted_bytes + " vs " + total_bytes);
                        }
                    }
                    else if (name.contains(contents_prefix))
                    {
                        Log.i(TAG, "Skipping ZIP file " + name + " not containing " + contents_prefix + "?");
                    }
                }
                // Reports completion by passing total_bytes as both the total and the extracted
                // amount.
                showProgress(total_bytes, total_bytes, task);
                zin.close();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to extract content", e);
                // Files extracted before the exception stay on disk; only the streams are closed.
                items = -1;

                if (zin != null)
                {
                    try
                    {
                        zin.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }
        else
        {
            Log.w(TAG, "Skipping ZIP file " + zipfile_name + " which do not exists!?");
        }
        return items;
    }

    /**
     * Backslashes count as separators, so "a\..\b" is rejected like "a/../b", while "a/..b" is
     * accepted. A leading slash passes: "/x" joins as destination + "//x", which still lies under
     * the destination.
     */
    private static boolean isRelativeEntryName(String name)
    {
        if (name == null) return false;
        for (String part : name.replace('\\', '/').split("/"))
        {
            if (part.equals("..")) return false;
        }
        return true;
    }

    /**
     * Holds extracted_bytes as of the last published update. It is shared by every extraction and
     * never reset.
     */
    private static long last_extracted = 0;
    /**
     * Only ilib3c_task_progress tasks are checked; any other task, or null, always gets false, so
     * cancellation is only detected for progress tasks. Updates are throttled: with a 5 MiB total
     * and last_extracted 0, a value of 512 KiB is skipped, and 1.5 MiB publishes. A value below
     * the last one gives a negative diff, which publishes at once.
     */
    private static boolean showProgress(long total_bytes, long extracted_bytes, lib3c_task<Void, Object, Void> task)
    {
        if  (task instanceof ilib3c_task_progress)
        {
            long diff = extracted_bytes - last_extracted;
            if (total_bytes > diff && diff >= 0 && diff <= 1024 * 1024)
                return false;
            last_extracted = extracted_bytes;
            if (task.isCancelled())
                return true;

            ilib3c_task_progress ptask = (ilib3c_task_progress) task;
            // Totals above 1 MiB are published in KiB with type 3, smaller ones in bytes with type
            // 2, and only when the task reports a secondary progress bar.
            if (total_bytes > 1024 * 1024)
            {
                if (ptask.isSecondary())
                {
                    ptask.setProgress2Type(3);
                    ptask.publishProgress2((int)(total_bytes / 1024), (int)(extracted_bytes / 1024), null);
                }
            }
            else
            {
                if (ptask.isSecondary())
                {
                    ptask.setProgress2Type(2);
                    ptask.publishProgress2((int)total_bytes, (int)extracted_bytes, null);
                }
            }
        }
        return false;
    }

    /**
     * Follows the same steps as the ZIP extractor but without prefix, filter, progress or
     * ownership handling. Returns false only on an exception; a missing archive returns true.
     */
    public static boolean extractTarFile(Context context, String zipfile_name, String destination)
    {
        if (destination.endsWith("/"))
            destination = destination.substring(0, destination.length() - 1);

        // check whether the destination is on an SD card mount
        boolean sdcard = false;
        for (String mount : new lib3c_mount_info(context).getSDMountPoints())
            if (destination.startsWith(mount))
            {
                sdcard = true;
                break;
            }

        Log.i(TAG, "Creating ZIP file " + zipfile_name);
        ilib3c_file file = lib3c_file_create.create(zipfile_name);
        int items;
        if (file.exists())
        {
            TarInputStream tin = null;
            OutputStream out = null;
            try
            {
                Log.i(TAG, "Opening ZIP file " + zipfile_name + " from " + file);
                items = 0;
                tin = new TarInputStream(new BufferedInputStream(file.getInputStream(), BUFFER_SIZE));
                TarEntry ze;
                while ((ze = tin.getNextEntry()) != null)
                {
                    String name = ze.getName();
                    if (!isRelativeEntryName(name))
                    {
                        Log.w(TAG, "Skipping TAR entry " + name + " outside of " + destination);
                        continue;
                    }
                    String local_file = destination + "/" + name;

                    // collapse "/./" path components
                    while (local_file.contains("/./"))
                    {
                        local_file = local_file.replace("/./", "/");
                    }

                    ilib3c_file dest_file = lib3c_file_create.create(local_file);
                    ilib3c_file parent = dest_file.getParentFile();
                    // As in the ZIP path, lib3c_2.mkdir and mode 777 are used only when mkdirs
                    // fails, and chmod is skipped on SD card mounts.
                    if (!parent.exists())
                    {
                        if (!parent.mkdirs())
                        {
                            lib3c_2.mkdir(parent.getPath());
                            if (!sdcard)
                                lib3c_2.chmod(true, false, "777", parent.getPath());
                        }
                    }
                    if (ze.isDirectory())
                    {
                        // Directory
                        if (!sdcard)
                        {
                            if (dest_file.exists())
                            {
                                if (!dest_file.isDirectory())
                                {
                                    dest_file.delete();
                                    dest_file.mkdirs();
                                }
                            }
                            else
                            {
                                lib3c_2.mkdir(local_file);
                            }
                            lib3c_2.chmod(lib3c_2.root_available, false, "777", local_file);
                        }
                    }
                    else
                    {
                        // File
                        try
                        {
                            out = lib3c_file_create.create(local_file).getOutputStream();
                            if (out != null)
                                out = new BufferedOutputStream(out, BUFFER_SIZE);
                        }
                        catch (Exception e)
                        {
                            // Failed to write to file
                            out = null;
                        }

                        ilib3c_file tmp = null;
                        if (out == null)
                        {
                            tmp = lib3c_files.getTemporaryFile(context, dest_file);
                            out = new BufferedOutputStream(new FileOutputStream(tmp.getPath()), BUFFER_SIZE);
                        }

                        byte[] buffer = new byte[BUFFER_SIZE];
                        int read;
                        while ((read = tin.read(buffer, 0, buffer.length)) > 0)
                        {
                            out.write(buffer, 0, read);
                        }
                        out.close();

                        // A temporary file used because the destination could not be opened is
                        // copied into place and then removed.
                        if (tmp != null && tmp.exists())
                        {
                            lib3c_2.cp(false, tmp.getPath(), local_file);
                            tmp.delete();
                        }

                        items++;
                    }
                }
                tin.close();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to extract content", e);
                items = -1;

                if (tin != null)
                {
                    try
                    {
                        tin.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }
        else
        {
            // A missing archive is only logged; items 0 makes the method return true.
            items = 0;
            Log.w(TAG, "Skipping ZIP file " + zipfile_name + " which do not exists!?");
        }
        return items != -1;
    }

    @SuppressWarnings("unused")
    public static boolean extractGZFile(String file_name, String local_file)
    {
        Log.i(TAG, "Extracting ZIP file " + file_name);
        ilib3c_file file = lib3c_file_create.create(file_name);

        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new GZIPInputStream(file.getInputStream());
            out = lib3c_file_create.create(local_file).getOutputStream();

            int count;
            byte[] buffer = new byte[100 * 1024];
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
            if (in != null)
            {
                in.close();
            }
            if (out != null)
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            Log.v(TAG, "Failed to extract APK", e);
            return false;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignored)
                {
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        return true;
    }

    /**
     * Copies with a 1 KiB buffer and closes both streams once the input reports no more data. If a
     * read or write throws, the streams stay open for the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        int count;
        byte[] buffer = new byte[1024];
        while ((count = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, count);
        }
        if (in != null)
        {
            in.close();
        }
        if (out != null)
        {
            out.close();
        }
    }

    /**
     * getFileInstallPath("") gives "/data/local/binaries", because the trailing slash left by the
     * empty name is removed.
     */
    public static String getFileInstallPath(String file_name)
    {
        String path = "/data/local/binaries/" + file_name;
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * Returns the jar's install path at once. On the main thread the command archive is unpacked
     * in the background without forcing, so the jar may not exist yet when the path is returned.
     * On other threads unpacking is forced when the jar is missing.
     */
    public static String installSystemJARFile(Context context, String jar_file)
    {
        final String local_file = getFileInstallPath(jar_file);
        if (Looper.getMainLooper().getThread().equals(Thread.currentThread()))
        {
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    doInstallCmdFiles(context, CMD_ZIP_FILE, false);
                }
            };
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        else
        {
            File file = new File(local_file);
            doInstallCmdFiles(context, CMD_ZIP_FILE, !file.exists());
        }
        return local_file;
    }

    /**
     * Set by installCmdFile from the result of doInstallCmdFiles. It is static and not volatile,
     * and a background thread may write it after installCmdFile has returned.
     */
    private static boolean cmd_installed = false;

    /**
     * Synchronized on the class, so only one unpack runs at a time. Returns false only when
     * copying the bundled asset fails; the extraction result is not checked. The filter keeps
     * entries at the archive's top level and entries whose names start with the 32-bit arch
     * string; it tests the prefix only, so any longer arch name that starts with the same text
     * also matches.
     */
    public static synchronized boolean doInstallCmdFiles(Context context, String zip_file, boolean forced)
    {
        File zip = new File(context.getApplicationInfo().dataDir + "/" + zip_file);
        long zipTime = zip.lastModified();
        long apkTime = new File(context.getApplicationInfo().sourceDir).lastModified();
        boolean cmdbin = zip_file.equals(CMD_ZIP_FILE);

        Log.d(TAG, "Checking cmd file " + zip_file + " cmdbin " + cmdbin);
        // A missing copy has lastModified 0, which is never newer than the APK, so it is always
        // refreshed. An existing copy is refreshed when it is not newer than the installed APK or
        // when forced.
        if (zipTime <= apkTime || forced)
        {
            Log.v(TAG, "Need to copy asset file " + zip_file + " zip older (" + zipTime + ") than apk (" +
                    apkTime + ") forced (" + forced + ") & (" + (zipTime > apkTime) + ")");

            // Try again to copy asset
            if (lib3c_utils.copyAssetFile(context, zip_file.replace(".zip", ".mp3"), zip.getAbsolutePath()))
            {
                String arch = lib3c_utils.getSystemArch32();
                lib3c_files.extractZipFile(context, zip.getAbsolutePath(),
                        lib3c_files.getFileInstallPath(""), "755",
                        lib3c_file_permissions.getSystemContext(),
                        (dir, filename) -> filename.startsWith(arch) || !filename.contains("/"));
            }
            else
            {
                return false;
            }
        }
        else
        {
            Log.v(TAG, "No need to copy asset file " + zip_file + " zip newer (" + zipTime + ") than apk (" +
                    apkTime + ") not forced");
        }
        return true;
    }

    @SuppressWarnings("unused")
    public static String installCmdJarFile(final Context context, String jar_file, String main_class)
    {
        // Builds a dalvikvm command with a 512 MiB heap running main_class from the jar's install
        // path.
        return "dalvikvm -Xmx512M -classpath " + installSystemJARFile(context, jar_file) + " " + main_class;
    }

    @SuppressWarnings("SameParameterValue")
    private static String getBinaryInstallPath(String file_name)
    {
        // Binaries live per architecture, e.g. "/data/local/binaries/<arch>/<name>".
        String arch = lib3c_utils.getSystemArch32();
        return getFileInstallPath(arch + "/" + file_name);
    }

    @SuppressWarnings("UnusedReturnValue")
    public static String installCmdFile(final Context context, final String file_name)
    {
        // With SELinux enforcing and no root, the system's built-in multi-call tool is used
        // instead: toybox from Android M, toolbox before. Nothing is installed in that case.
        if (isSecurityEnforced() && !lib3c_2.root_available)
        {
            Log.v(TAG, "Using internal Android toolbox, filename: " + file_name + ", security:" + isSecurityEnforced() + ", root:" + lib3c_2.root_available);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return "toybox " + file_name;
            else return "toolbox " + file_name;
        }

        String path = getBinaryInstallPath(file_name);
        ilib3c_file file = lib3c_file_create.create(path);
        boolean ok = true;

        // check the installed binary, listing it through a root shell when it cannot be read directly
        String data[] = lib3c_2.getPermissionsAndOwner(path);
        // A binary counts as installed when its permissions and owner can be read, it exists and
        // it is not empty. When SELinux enforces and root is present, a root "ls -l" line ending
        // with the file name also counts.
        if (data == null || data.length == 0 || data[0] == null || data[0].length() == 0 || !file.exists() || file.length() == 0)
        {
            ok = false;
            if (isBinarySecurityEnforced())
            {
                lib3c_shell_runner ls = new lib3c_shell_runner("ls -l " + path, true);
                List<String> ret = ls.run().getOutput();
                for (String str : ret)
                {
                    if (str.endsWith(file.getName())) {
                        ok = true;
                        break;
                    }
                }
            }
        }
        Log.v(TAG, "Check command " + path + " - " + cmd_installed + " - " + file.exists() + " - " + file.length() + " but is ok ? " + ok);
        // Unpacks when nothing was installed yet in this process or the check failed; unpacking is
        // forced only when the check failed. On the main thread this runs in the background, so
        // the returned path may not be ready yet.
        if (!cmd_installed || !ok)
        {
            final boolean _ok = ok;
            if (Looper.getMainLooper().getThread().equals(Thread.currentThread()))
            {
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        super.run();
                        cmd_installed = doInstallCmdFiles(context, CMD_ZIP_FILE, !_ok);
                    }
                };
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
            else
                cmd_installed = doInstallCmdFiles(context, CMD_ZIP_FILE, !_ok);
        }

        return path;
    }
    /**
     * Unpacks the given archive without forcing, on a low-priority background thread when called
     * from the main thread and inline otherwise.
     */
    public static void installCmdFiles(Context context, String zip_file)
    {
        final String _zip_file = zip_file;
        final Context _context = context;
        if (Looper.getMainLooper().getThread().equals(Thread.currentThread()))
        {
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    super.run();
                    doInstallCmdFiles(_context, _zip_file, false);
                }
            };
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        else
            doInstallCmdFiles(_context, _zip_file, false);
    }
}
