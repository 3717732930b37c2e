/*
 * Wraps an Android Storage Access Framework DocumentFile as one of the program's file objects, so
 * that documents under a granted tree URI can be listed, created, renamed, read and written like
 * other files. The string constructor encodes and trims the URI text, and on API 29 and below
 * walks the decoded relative path segment by segment from the tree root to find the real document.
 * Name, size, modification time, absolute and canonical path are cached in fields after the first
 * lookup, and listFiles fills these caches from the listing. Paths are derived from the URI text
 * after "/document/", with "%2F" and "%3A" treated as the separators.
 */
package lib3c.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.StructStatVfs;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import org.jetbrains.annotations.Contract;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import lib3c.lib3c_2;
import lib3c.lib3c_utils;

public class lib3c_document extends lib3c_any_file {
    private static final String TAG = "3c.files";
    private static final String UTF8 = "UTF-8";

    /**
     * URL-encodes the text, first turning spaces into "%20", then undoing the "%2520" that
     * URLEncoder makes of that. For example "a b/c" becomes "a%20b/c", then "a%2520b%2Fc", then
     * "a%20b%2Fc". On an encoding failure the text is returned as given.
     */
    @SuppressWarnings("CharsetObjectCanBeUsed")
    private String encode(String text) {
        try {
            text = URLEncoder.encode(text.replace(" ", "%20"), UTF8).replace("%2520", "%20");
        }
        catch (UnsupportedEncodingException e) {
            // Ignore
        }
        return text;
    }

    /**
     * Decodes with UTF-8, so "%2F" becomes "/", "%3A" becomes ":" and "+" becomes a space. If
     * UTF-8 is rejected, only "%2F" is turned back into "/".
     */
    @SuppressWarnings("CharsetObjectCanBeUsed")
    private String decode(String text) {
        try {
            return URLDecoder.decode(text, UTF8);
        }
        catch (UnsupportedEncodingException e) {
            return text.replace("%2F", "/");
        }
    }

    /**
     * The Storage Access Framework document
     */
    DocumentFile mDocument;

    /**
     * The actual file name as not supposed to trail path
     */
    private String mActualName;

    /**
     * Constructor for a path that is an URI
     * 
     * @param document document path to initialize (with %20 in there!)
     */
    public lib3c_document(@NonNull String document) {
        // Everything after the last '%', or after "/document/" if that lies further right, is
        // taken as not yet encoded. For ".../document/primary%3ADownload/my file" the cut falls
        // just after that '%', so "3ADownload/my file" is encoded to "3ADownload%2Fmy%20file".
        int slash = document.lastIndexOf('%');
        int prefix = document.indexOf(PATH_PREFIX) + PATH_PREFIX.length();
        slash = Math.max(slash + 1, prefix);
        // Without "/document/" the prefix index is -1 + 10 = 9, so text with no '%' and no prefix
        // fails this test and is left as is.
        if (slash > PATH_PREFIX.length())
            document = document.substring(0, slash) + encode(document.substring(slash));
        Log.w(TAG, "Creating document with " + document);
        // A trailing "/" and then a trailing "%2F" are stripped, so the last segment is never
        // empty.
        if (document.lastIndexOf('/') == document.length() - 1)
            document = document.substring(0, document.length() - 1);
        slash = document.lastIndexOf("%2F");
        if (slash == document.length() - 3)
            document = document.substring(0, document.length() - 3);
        try {
            mDocument = DocumentFile.fromTreeUri(lib3c_2.getAppContext(), Uri.parse(document));
            
            // Fix father document if no name
            if (mDocument != null) {
                // The document may not return a name
                if (mDocument.getName() == null) {
                    // Get the last slash (or equals)
                    slash = document.lastIndexOf("%2F");
                    if (slash == -1)
                        slash = document.lastIndexOf("%3A");

                    // Get the file-name from this slash (or equals)
                    if (slash != -1) {
                        mActualName = document.substring(slash + 3);
                    }
                }
                
                // API 29 and below: relative paths added to the selected folder URI are resolved one by one
                if (lib3c_utils.isMaxAPI(29) && slash != -1 && !document.substring(0, slash - PATH_PREFIX.length()).contains("%3A") && document.substring(slash).contains("%2F")) {
                    // The tail from the last separator is stored decoded, so "%2Fa%20b" becomes
                    // "/a b" in the cached absolute path.
                    absolutePath = document.substring(0, slash) + decode(document.substring(slash));
                    Log.w(TAG, "Set absolute path " + document + " for " + getUserPath());
                    // The cut at the first "%2F" gives the tree root URI and the encoded relative
                    // path, which is decoded and split on "/".
                    int start = document.indexOf("%2F");
                    String primary = document.substring(0, start);
                    String file = document.substring(start + 3);
                    DocumentFile parent = DocumentFile.fromTreeUri(lib3c_2.getAppContext(), Uri.parse(primary));
                    Log.w(TAG, "Finding true document for " + mDocument.getUri() + " starting in " + parent + " with " + file);
                    String[] paths = decode(file).split("/");
                    // Each segment is looked up under the previous match. A missing single segment
                    // keeps the original document. A missing last segment of several gets a tree
                    // URI built under its found parent, with its name remembered, so a file not
                    // yet created can still be created later. A missing earlier segment abandons
                    // the walk.
                    for (int i = 0, n = paths.length; i < n; i++) {
                        String path = paths[i];
                        DocumentFile child = null;
                        if (parent != null) {
                            child = lib3c_files.fixFindFile(parent, path);
                        }
                        if (child != null) {
                            parent = child;
                        }
                        else if (n == 1) {
                            // Could be a non-existent path
                            Log.w(TAG, "Keep non-existent document " + mDocument.getUri());
                            parent = null;
                            break;
                        }
                        else if (i == n - 1) {
                            // Could be a non-existent path
                            Log.w(TAG, "Built non-existent document " + parent.getUri() + " / " + path);
                            parent = DocumentFile.fromTreeUri(lib3c_2.getAppContext(), Uri.parse(parent.getUri() + "%2F" + path));
                            mActualName = path;
                            break;
                        }
                        else {
                            Log.w(TAG, "Cannot find document " + path);
                            parent = null;
                            break;
                        }
                    }
                    // Only use document if at least all but last path exists
                    if (parent != null) {
                        // A found document without a provider name takes the same name from the
                        // URI text as above.
                        if (parent.getName() == null) {
                            // Get the last slash (or equals)
                            slash = document.lastIndexOf("%2F");
                            if (slash == -1)
                                slash = document.lastIndexOf("%3A");

                            // Get the file-name from this slash (or equals)
                            if (slash != -1) {
                                mActualName = document.substring(slash + 3);
                            }
                        }
                        mDocument = parent;
                        Log.w(TAG, "Found document " + mDocument.getUri());
                    }
                }
            }
            // mDocument stays null here, which makes isValid report false.
            if (mDocument == null) {
                Log.e(TAG, "Failed to create document from " + document);
            }
        }
        catch (Exception e) {
            // An exception leaves mDocument as it was when the exception was thrown.
            Log.e(TAG, "Cannot create document " + document, e);
        }
    }

    /**
     * Constructor with DocumentFile
     * 
     * @param document document to copy
     */
    public lib3c_document(@NonNull DocumentFile document) {
        mDocument = document;
        mActualName = document.getName();
    }

    /**
     * Constructor with other file object
     * 
     * @param file any file object to copy
     */
    public lib3c_document(@NonNull ilib3c_file file) {
        // mActualName stays null, so getName asks the mapped document on first use.
        mDocument = lib3c_files.mapFileToDocument(lib3c_2.getAppContext(), file);
    }

    @Override
    public boolean isValid() {
        return mDocument != null;
    }

    @Override
    public String getName() {
        // Returns the cached name, else caches and returns the provider's name, else null.
        if (mActualName != null)
            return mActualName;
        if (mDocument != null) {
            if (mDocument.getName() != null)
                return (mActualName = mDocument.getName());
        }
        return mActualName;
    }

    @Nullable
    public lib3c_document getChild(String name) {
        // Uses DocumentFile.findFile directly, while createNewDir looks children up with
        // fixFindFile.
        if (mDocument != null) {
            DocumentFile file = mDocument.findFile(name);
            if (file != null)
                return new lib3c_document(file);
        }
        return null;
    }
    
    boolean createNewDir(String name) {
        if (mDocument != null) {
            // An existing child of that name counts as success, whether or not it is a directory.
            DocumentFile child = lib3c_files.fixFindFile(mDocument, name);
            if (child != null) {
                return true;
            }
            DocumentFile document = mDocument.createDirectory(name);
            // The provider may pick a different name than requested, so both are logged.
            if (document != null) Log.w(TAG, "Created new dir " + document.getName() + " vs " + name, new Exception());
            return document != null;
        }
        return false;
    }
    
    @Nullable
    public lib3c_document createNewFile(String name, String extension) {
        // The extension argument is passed to createFile as the MIME type. A null or empty one
        // becomes "text/plain", and the new file is then renamed to the decoded name to reset
        // whatever display name the provider chose for that type.
        String type = extension;
        if (mDocument != null) {
            boolean fixExtension = false;
            if (type == null || type.length() == 0) {
                type = "text/plain";
                fixExtension = true;
            }
            Log.d(TAG, "Create document named " + name + " (" + type + ", " + this + ")");
            // The name arrives URL-encoded and is decoded for the provider; the rename below
            // decodes it as well.
            DocumentFile document = mDocument.createFile(type, decode(name));
            if (document != null) {
                Log.w("3c.lib", "Created file document named " + document.getName() + " / " + document.getUri());
                if (fixExtension) {
                    // Does this always fix the name?
                    document.renameTo(decode(name));
                    Log.w("3c.lib", "Renamed file document to " + document.getName() + " / " + document.getUri());
                }
                return new lib3c_document(document);
            }
        }
        Log.d(TAG, "Cannot create document named " + name + " (" + type + ", " + this + ") - NO DOCUMENT");
        return null;
    }

    @Override
    public boolean mkdirs(boolean recursive) {
        // Returns true only if a directory document was created by this call.
        DocumentFile dir = null;
        boolean result = false;
        if (mDocument != null) {
            lib3c_document parent = (lib3c_document) getParentFile();
            if (parent != null && parent.mDocument != null) {
                // Create it!
                String name = decode(getName());
                Log.d(TAG, "Creating directory named " + name + " in " + parent.mDocument.getUri());

                // On success this object is switched to the new directory document.
                dir = parent.mDocument.createDirectory(name);
                if (dir != null) mDocument = dir;
                // If creation fails, the parent is created first through its own mkdirs, which
                // recurses upward the same way, and creation is retried once.
                if (dir == null && parent.mkdirs(false)) {
                    dir = parent.mDocument.createDirectory(name);
                    if (dir != null) mDocument = dir;
                }
                Log.d(TAG, "Created directory named " + name + ": " + dir + " - " + exists());
                if (dir != null) {
                    // Does not always fix the name :(
                    if (!name.equals(dir.getName())) {
                        dir.renameTo(name);
                    }
                }
            }
            result = (dir != null);
        }
        return result;
    }

    @Override
    public String getPath() {
        return getAbsolutePath();
    }

    @Override
    public String getExtension() {
        return super.getExtension();
    }

    @Override
    public void getType() {
        // A document that is neither directory nor file counts as Undefined. Without a document
        // mFileType is left unchanged.
        if (mDocument != null) {
            if (mDocument.isDirectory())
                mFileType = lib3c_2.FileType.Directory;
            else if (mDocument.isFile())
                mFileType = lib3c_2.FileType.File;
            else
                mFileType = lib3c_2.FileType.Undefined;
        }
    }

    @Override
    public String getMimeType() {
        // The provider's MIME type wins. The superclass result is used when the provider has none.
        if (mDocument != null) {
            String type = mDocument.getType();
            if (type != null) return type;
        }
        return super.getMimeType();
    }

    @Override
    public long getFreeSpaceKB() {
        try {
            // Opens the document for reading and queries its file system with fstatvfs. Free space
            // is free blocks times block size in KB, e.g. 1000 blocks of 4096 bytes give 4000. Any
            // exception, including a missing document, gives 0.
            ParcelFileDescriptor fd = lib3c_2.getAppContext().getContentResolver().openFileDescriptor(mDocument.getUri(), "r");
            if (fd != null) {
                StructStatVfs vfs = Os.fstatvfs(fd.getFileDescriptor());
                return vfs.f_bfree * vfs.f_bsize / 1024;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get free space", e);
        }
        return 0;
    }

    @Override
    public long getUsedSpaceKB() {
        try {
            // Used space is total minus free blocks, times block size, in KB. For example 2500
            // blocks with 1000 free at 4096 bytes give 6000.
            ParcelFileDescriptor fd = lib3c_2.getAppContext().getContentResolver().openFileDescriptor(mDocument.getUri(), "r");
            if (fd != null) {
                StructStatVfs vfs = Os.fstatvfs(fd.getFileDescriptor());
                return (vfs.f_blocks - vfs.f_bfree) * vfs.f_bsize / 1024;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get used space", e);
        }
        return 0;
    }

    @Override
    @NonNull
    @SuppressWarnings("DuplicatedCode")
    public ilib3c_file[] listFiles(@Nullable at_file_call_back callback) {
        if (mDocument != null) {
            ArrayList<ilib3c_file> list = new ArrayList<>();
            DocumentFile[] files = mDocument.listFiles();
            // Entries with no name are skipped. The size, modification time, name and type the
            // listing already knows are stored in the override and cache fields, so later length
            // and lastModified calls skip the provider. Any entry that is not a file is typed as a
            // directory. An entry is kept when the callback is null or returns true.
            for (DocumentFile short_file : files) {
                String name = short_file.getName();
                if (name != null) {
                    // Store what is already known in overrides
                    lib3c_document file = new lib3c_document(short_file);
                    file.override_modified = short_file.lastModified();
                    if (short_file.isFile())
                        file.override_size = short_file.length();
                    file.mActualName = name;
                    file.mFileType = short_file.isFile() ? lib3c_2.FileType.File : lib3c_2.FileType.Directory;
                    if (callback == null || callback.call_back(file, null)) list.add(file);
                }
            }
            // On API 30 and up, a listing of "primary:Android" always gets a "data" directory
            // entry appended, built through the file helper and passed through the same callback
            // filter.
            if (lib3c_utils.isMinAPI(30) && getUserPath().endsWith("primary:Android")) {
                // Add Android/data explicitly on API 30 and up
                lib3c_document data = (lib3c_document) lib3c_file_helper.create(this, "data");
                data.mFileType = lib3c_2.FileType.Directory;
                data.mActualName = "data";
                if (callback == null || callback.call_back(data, null)) list.add(data);
            }
            return list.toArray(new ilib3c_file[0]);
        }
        return new ilib3c_file[0];
    }

    @NonNull
    @SuppressWarnings("DuplicatedCode")
    public ilib3c_file[] quickListFiles() {
        if (mDocument != null) {
            ArrayList<ilib3c_file> list = new ArrayList<>();
            DocumentFile[] files = mDocument.listFiles();
            // Same listing without callback or prefilled fields. Each entry takes its name from
            // its DocumentFile when it is constructed.
            for (DocumentFile short_file : files) {
                if (short_file.getName() != null) {
                    list.add(new lib3c_document(short_file));
                }
            }
            return list.toArray(new ilib3c_file[0]);
        }
        return new ilib3c_file[0];
    }

    @Override
    public ilib3c_file getParentFile() {
        if (mDocument != null) {
            // The DocumentFile parent is used when there is one. Otherwise the parent is derived
            // from the URI text.
            DocumentFile doc = mDocument.getParentFile();
            if (doc != null) return new lib3c_document(doc);

            String path = mDocument.getUri().toString();
            int prefix = path.indexOf(PATH_PREFIX);
            if (prefix != -1 && path.length() > prefix + PATH_PREFIX.length()) {
                // The URI is cut at the last "%2F", or failing that at the last "%3A". The cut-off
                // tail becomes this object's cached name and the rest goes through the string
                // constructor. For ".../document/primary%3ADownload%2Ffoo" the parent is
                // ".../document/primary%3ADownload" and the name is "foo".
                int slash = path.lastIndexOf("%2F");
                if (slash == -1)
                    slash = path.lastIndexOf("%3A");
                if (slash > 2 && slash < path.length()) {
                    mActualName = path.substring(slash + 3);
                    String parentPath = path.substring(0, slash);
                    lib3c_document parent = new lib3c_document(parentPath);
                    // The derived parent is returned when it exists or when its text does not end
                    // in "%3A". Otherwise there is no parent.
                    if (parent.exists() || !parentPath.endsWith("%3A")) {
                        Log.w(TAG, "Calculated parent of " + getName() + ": " + parentPath + " - " + parent.exists());
                        return parent;
                    }
                }
            }
        }
        Log.w(TAG, "Document has no parent: " + (mDocument != null ? mDocument.getUri().toString() : "null"));
        return null;
    }

    @Override
    public String getCanonicalPath() {
        // Computed once and cached. It is always the absolute path.
        if (canonicalPath == null) {
            // There isn't a lot of "canonicalization" in containers for SAF with single names
            canonicalPath = getAbsolutePath();
        }
        return canonicalPath;
    }

    @Override
    public long length() {
        // A size of -1 means not yet known. The first provider answer is cached.
        if (override_size != -1)
            return override_size;
        if (mDocument != null)
            return (override_size = mDocument.length());
        return 0;
    }

    @Override
    public boolean renameTo(@NonNull ilib3c_file dest) {
        // Only the destination's name is used, so this renames the document within its current
        // parent. Equal names do nothing and return false.
        if (mDocument != null) {
            String newName = dest.getName();
            if (!getName().equals(newName))
                return mDocument.renameTo(decode(newName));
        }
        return false;
    }

    @Override
    public boolean exists() {
        if (mDocument != null)
            return mDocument.exists();
        return false;
    }

    @Override
    public boolean delete() {
        if (mDocument != null) {
            // The existence check after deleting is logged only. The provider's delete result is
            // returned.
            boolean result = mDocument.delete();
            Log.v("3c.lib", "Deleted document " + getPath() + " exists " + exists());
            return result;
        }
        return false;
    }

    @Override
    @NonNull
    public String getAbsolutePath() {
        // Computed once and cached, and an empty string when there is no document. The text after
        // "/document/" is decoded, e.g. "primary%3ADownload%2Fa%20b" becomes "primary:Download/a
        // b".
        if (absolutePath == null) {
            if (mDocument != null) {
                String path = mDocument.getUri().toString();
                // Decode the part after the document prefix
                int prefix = path.indexOf(PATH_PREFIX) + PATH_PREFIX.length();
                if (prefix > PATH_PREFIX.length())
                    path = path.substring(0, prefix) + decode(path.substring(prefix));
                // API 29 and below: rebuild the path from the parent chain
                if (lib3c_utils.isMaxAPI(29) && !path.substring(0, prefix - PATH_PREFIX.length()).contains("%3A")) {
                    ArrayList<String> names = new ArrayList<>();
                    String first = null;
                    lib3c_document it = this;
                    while ((it = (lib3c_document) it.getParentFile()) != null) {
                        names.add(0, it.getName());
                        first = it.getUri().toString();
                    }
                    // This applies only if the decoded tail has no "/". The root's own name is
                    // dropped because its URI already starts the path, and the path becomes root
                    // URI + "/" + parent names + "/" + this name.
                    if (names.size() != 0 && !path.substring(prefix).contains("/")) {
                        names.remove(0);
                        StringBuilder full = new StringBuilder(first + "/");
                        for (String name : names) {
                            full.append(name).append("/");
                        }
                        full.append(getName());
                        path = full.toString();
                    }
                }
                absolutePath = path;
            }
            else {
                absolutePath = "";
            }
        }
        return absolutePath;
    }

    @Override
    @NonNull
    public String getUserPath() {
        // Strips everything up to "/document/", e.g. giving "primary:Download/a b". Without that
        // prefix the index is 9, which fails the test, so the whole path is returned.
        String path = getAbsolutePath();
        int prefix = path.indexOf(PATH_PREFIX) + PATH_PREFIX.length();
        if (prefix > PATH_PREFIX.length())
            return path.substring(prefix);
        return path;
    }

    @Override
    public boolean updateModified() {
        // No file system
        return false;
    }

    @Override
    public long lastModified() {
        // A time of -1 means not yet known. The first provider answer is cached.
        if (override_modified != -1)
            return override_modified;
        if (mDocument != null) {
            return (override_modified = mDocument.lastModified());
        }
        return 0;
    }

    @Override
    public InputStream getInputStream() {
        // Returns null when there is no document or the provider cannot open it.
        try {
            if (mDocument != null)
                return lib3c_2.getAppContext().getContentResolver().openInputStream(mDocument.getUri());
            Log.e("3c.lib", "No document for " + mActualName + " in " + "???");
        }
        catch (Exception e) {
            Log.w("3c.lib", "Error opening document input stream " + mDocument.getUri() + " vs " + getPath(), e);
        }
        return null;
    }

    @Override
    @NonNull
    public lib3c_random_stream getRandomInputStream() {
        return new lib3c_document_random_stream(this);
    }

    @Override
    public FileDescriptor getFileDescriptor() {
        try {
            if (mDocument != null) {
                // The descriptor is duplicated with Os.dup so it stays open after
                // try-with-resources closes the ParcelFileDescriptor. The caller owns the
                // duplicate and must close it.
                try (ParcelFileDescriptor pfd = lib3c_2.getAppContext().getContentResolver().openFileDescriptor(mDocument.getUri(), "r")) {
                    if (pfd != null)
                        return Os.dup(pfd.getFileDescriptor());
                }
            }
        }
        catch (Exception e) {
            Log.w("3c.lib", "Error opening document file descriptor", e);
        }
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            // Create the file first if it doesn't exist
            if (!exists()) {
                lib3c_document file = ((lib3c_document)getParentFile()).createNewFile(getName(), getExtension());
                if (file != null && file.mDocument != null) {
                    mDocument = file.mDocument;
                    mActualName = file.mActualName;
                    Log.w("3c.lib", "Created file document named " + file.getName());
                }
                else {
                    Log.e("3c.lib", "Failed creating file document named " + file + " / NULL!");
                }
            }
            if (mDocument != null) {
                return lib3c_2.getAppContext().getContentResolver().openOutputStream(mDocument.getUri());
            }
        }
        catch (Exception e) {
            Log.w("3c.lib", "Error opening document output stream " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public Uri getUri() {
        if (mDocument != null)
            return mDocument.getUri();
        return null;
    }

    @Override
    @Contract(" -> true")
    public boolean isSAF() {
        return true;
    }

    @Override
    @Contract(" -> true")
    public boolean isLocal() {
        return true;
    }

    @Override
    @Contract(value = "_ -> true", pure = true)
    public boolean isSD(String[] sdPath) {
        // SAF documents are always treated as SD
        return true;
    }

    /**
     * Marks where the tree part of a document URI ends and the document id begins. Paths and names
     * are sliced relative to it.
     */
    private static final String PATH_PREFIX = "/document/";
}
