package lib3c.files;

import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import lib3c.files.compressed.at_compressed_file;
import lib3c.files.data.lib3c_file_details;

/**
 * Main interface for file classes
 */
public interface ilib3c_file {
    /**
     * Check if file is a directory
     * @return true if directory
     */
    boolean isDirectory();

    /**
     * Check if file is a regular file
     * @return true if a file
     */
    boolean isFile();

    /**
     * Check if file is a symbolic link
     * @return true if a symlink
     */
    boolean isLink();

    /**
     * Update type of file from the file itself
     */
    void getType();

    /**
     * Create a new, empty file
     * @return true if file was created
     */
    boolean createNewFile();

    /**
     * Delete a file
     * @return true if file was deleted
     */
    boolean delete();

    /**
     * Rename or move the file
     * @param dest the new file
     * @return true if the file now is dest
     */
    boolean renameTo(ilib3c_file dest);

    /**
     * Check if the file exists
     * @return true if file exist
     */
    boolean exists();

    /**
     * Update last modified date of the file
     * @return true if touched
     */
    boolean updateModified();

    /**
     * Make the directory and all parent directories
     * @return true if OK
     */
    boolean mkdirs();

    /**
     * Make the directory and all parent directories
     * @param use_root set to true to allow using root access
     * @return true if OK
     */
    boolean mkdirs(boolean use_root);

    /**
     * Check if the file is hidden
     * @return true if hidden
     */
    boolean isHidden();

    /**
     * Check if the file is viewable multimedia video
     * @return true if video
     */
    boolean isVideo();

    /**
     * Check if the file is viewable multimedia audio
     * @return true if audio
     */
    boolean isAudio();

    /**
     * Check if the file is viewable multimedia image
     * @return true if image
     */
    boolean isImage();

    /**
     * Check if the file is root
     * @return true if root file system, i.e. has no file parent
     */
    boolean isRoot();

    /**
     * Check if file is first same or first parent of second
     * @param y the file to check parent of
     * @return true if the file is the same or first parent-file of y
     */
    boolean isParent(ilib3c_file y);

    /**
     * Get the mime type for the file
     * @return the mime type
     */
    String getMimeType();

    /**
     * Get the extension of the file based on name
     * @return the file extension
     */
    String getExtension();

    /**
     * Get the absolute path of the file: for links, differs from getPath()
     * @return the absolute path
     */
    String getAbsolutePath();

    /**
     * Get the canonical file class
     * @return the canonical file class or file class with canonical path and type
     */
    ilib3c_file getCanonicalFile();

    /**
     * Set the canonical path of the file
     * @param path the canonical path
     */
    void setCanonicalPath(String path);

    /**
     * Get the canonical path of the file: for links, follows links to get to the actual place
     * @return the canonical path
     */
    String getCanonicalPath();

    /**
     * Get parent path
     * @return the parent path
     */
    String getParent();

    /**
     * Get parent file class
     * @return the parent file class
     */
    ilib3c_file getParentFile();

    /**
     * Set the length of the file
     * @param length the length
     */
    void setLength(long length);

    /**
     * Get the length of the file
     * @return the length
     */
    long length();

    /**
     * Get the time of last modification of the file
     * @return the last modification time
     */
    long lastModified();

    /**
     * Get list of file names in the directory
     * @return an array of names or an empty array
     */
    String[] list();

    /**
     * Get a list of file classes in the directory
     * @return an array of file classes or an empty array
     */
    ilib3c_file[] listFiles();

    /**
     * Get a list of file names in the directory
     * @param filter a file name filter to apply
     * @return an array of names or an empty array
     */
    String[] list(iat_file_filter filter);

    /**
     * Get a list of file classes in the directory
     * @param filter a file filter to apply
     * @return an array of file classes or an empty array
     */
    ilib3c_file[] listFiles(lib3c_any_file.at_file_call_back filter);

    /**
     * Get the composite path of the file: this is the actual URI string used by Paths
     * @return the composite path
     */
    String getPath();

    /**
     * Get a user friendly path of the file, meaning huge UUIDs are replaced by user-understandable SD card names
     * @return the user path
     */
    String getUserPath();

    /**
     * Get user info of the file: removes all parts of the path in front of user information
     * @return the user info
     */
    String getUserInfo();

    /**
     * Get the name of the file
     * @return the file name
     */
    String getName();

    /**
     * Get the ID of the file
     * @return the file id
     */
    int getId();

    /**
     * Get the streaming input to read a file
     * @return the input stream for this file
     */
    InputStream getInputStream();

    /**
     * Get the streaming output to write to a file
     * @return the output stream for this file
     */
    OutputStream getOutputStream();

    /**
     * Get the randomd access input to read a file
     * @return the input stream for this file
     */
    lib3c_random_stream getRandomInputStream();

    /**
     * Get the zip compressed file access for this file, where appropriate
     * @return the compressed file if appropriate
     */
    at_compressed_file getCompressedFile();

    /**
     * Get the specified path in the file, relative to /, if the file is zipped
     * @return the relative path, without leading slash in the file
     */
    String getZipPath();

    /**
     * Get the local file for this file
     * @return the local file
     */
    File getLocalFile();

    /**
     * Get free space of this file path
     * @return the free space or 0 if unknown
     */
    long getFreeSpaceKB();

    /**
     * Get used space of this file path
     * @return the used space or 0 if unknown
     */
    long getUsedSpaceKB();

    /**
     * Check if this file ia available locally that can be modified -- i.e. mounted volumes
     * @return true if file can be modified directly
     */
    boolean isLocal();

    /**
     * Check if this file ia available directly remotely that can be modified -- i.e. network mounts
     * though not via ssh only
     * @return true if file can be modified directly
     */
    boolean isRemote();

    /**
     * Check if this file is a SAF file
     * @return true if file is a SAF file
     */
    boolean isSAF();

    /**
     * Check if this file is a zip file
     * @return true if file is a zip file
     */
    boolean isZIP();

    /**
     * Check if this file is an sd card file
     * @return true if file is an sd card file
     */
    boolean isSD(String[] external_sd_cards);

    /**
     * Get a Uri for this file
     * @return a Uri
     */
    Uri getUri();

    /**
     * Get last error
     * @return the error
     */
    String lastError();

    // lib3c base methods
    /**
     * Get a file descriptor for this file -- i.e. for opening
     * @return the file descriptor
     */
    FileDescriptor getFileDescriptor();

    /**
     * Get the icon for the file
     * @param with_theme set to true if we should incorporate the theme
     * @param light_theme set to true for light theme instead of dark
     * @return the drawable resource id (could be different depending on flags)
     */
    int getIcon(boolean with_theme, boolean light_theme);

    /**
     * Check if the file is among the given files
     * @param files list of selected file to check if contained
     * @return true if one of the files matches this file
     */
    boolean isContained(HashMap<ilib3c_file, lib3c_file_details> files);

    /**
     * Check if the file all valid
     * @return true if file is valid or OK to operate on
     */
    boolean isValid();

    /**
     * Check if the file is equal to some other file
     * @param path the path to compare to
     * @return true if both files have the same path
     */
    boolean equals(ilib3c_file path);

    /**
     * Filter used by list(iat_file_filter): receives the containing file and the entry name, and
     * returns true to keep the entry.
     */
    interface iat_file_filter {
        boolean accept(ilib3c_file dir, String name);
    }
}
