package lib3c.files.compressed;

/**
 * <p>This interface defines a compressed file entry.</p>
 */
public interface at_compressed_entry {

    /**
     * <p>Get the name of this compressed file entry</p>
     * @return the name of this compressed file entry
     */
    String getName();

    /**
     * <p>Get the size in bytes of this compressed file entry</p>
     * @return the size in bytes of this compressed file entry
     */
    long getSize();

    /**
     * <p>Get the modification date of this compressed file entry, in milliseconds since January 1, 1970</p>
     * @return the modification date of this compressed file entry, in milliseconds since January 1, 1970
     */
    long getTime();

    /**
     * <p>Check if this compressed file entry represents a directory</p>
     * @return true if this compressed file entry represents a directory
     */
    boolean isDirectory();
}
