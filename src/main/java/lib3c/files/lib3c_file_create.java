package lib3c.files;

import java.io.File;

import lib3c.files.data.lib3c_net_folder;

/**
 * Chooses the implementation by path prefix. Paths without an archive or content prefix become
 * local files.
 */
public class lib3c_file_create
{
    /**
     * Creates a compressed, document or local file depending on the path
     *
     * @param path        The path of the file to create
     *
     * @return The allocated file of any type supported
     */
    public static ilib3c_file create(String path)
    {
        // Return local file
        if (path != null)
        {
            if (path.startsWith("zip://") || path.startsWith("tar://") || path.startsWith("gzip://") || path.startsWith("gz://"))
            {
            	return new lib3c_compressed(path);
            }
            else if (path.startsWith("content://"))
            {
                return new lib3c_document(path);
            }
            else
            {
                return new lib3c_file(path);
            }
        }

        // A null path gives an invalid local file (isValid() false) rather than null, so callers
        // can still call methods on the result.
        return new lib3c_file((File) null);
    }

    /**
     * Remote folders are not supported: returns an invalid local file.
     *  
     * @param folder        A net folder description
     * @return An invalid local file
     */
    public static ilib3c_file create(final lib3c_net_folder folder)
    {
        // Return local file
        return new lib3c_file((File)null);
    }
}
