package lib3c.files.compressed;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * <p>This interface defines the behavior of a compressed file archive.
 * Instead of directly managing its contents, we are using pre-defined library
 * classes, either the built-in Java classes for zip or the jtar library for
 * the other types. This abstraction layer simply ensures a compatible
 * interface is used.</p>
 */
public interface at_compressed_file {
    /**
     * <p>Initialize the zip file by getting all its entries</p>
     */
    void init();

    /**
     * <p>Get the full pathname that was used to create this zip file</p>
     * @return the full pathname that was used to create this zip file
     */
    String getPath();

    /**
     * <p>Get all the compressed file entries inside this zip file</p>
     * @return all the compressed file entries inside this zip file
     */
    ArrayList<at_compressed_entry> getEntries();

    /**
     * <p>Close this zip file</p>
     */
    void close();

    /**
     * <p>Get a named zip file entry</p>
     * @param key String with the path and name of the entry to get
     * @return the zip file entry with the given path and name
     */
    at_compressed_entry getEntry(String key);

    /**
     * <p>Get an input stream for reading the given entry inside this zip file</p>
     * @param entry a zip file entry
     * @return an input stream that can be used to read the given zip file entry
     */
    InputStream getInputStream(at_compressed_entry entry);

    /**
     * <p>check if this compressed file exists and is valid</p>
     * @return true if this compressed file exists and is valid
     */
    boolean isValid();
}
