package lib3c.files.compressed;

import java.util.zip.ZipEntry;

/**
 * <p>A ZIP entry. This class only wrap itself around a default Java class
 * for creating a ZIP entry.</p>
 */
public class at_zip_entry extends ZipEntry implements at_compressed_entry {

    /**
     * <p>Create a new entry with the given name, for a new zip file</p>
     * @param name the full pathname of the entry to create
     */
    public at_zip_entry(String name) {
        // The name is taken as given, and a trailing '/' makes isDirectory() true.
        super(name);
    }

    /**
     * <p>Create a new entry from another ZipEntry, for an existing zip file</p>
     * @param e the entry to clone
     */
    at_zip_entry(ZipEntry e) {
        super(e);
    }

    // All methods are inherited from ZipEntry
}
