package lib3c.files.compressed;

/**
 * <p>A wrapper around plain entries to give them the same as compressed
 * entries, unifying their behavior despite having different nature.</p>
 */
public class at_gzip_entry implements at_compressed_entry {
    /**
     * The single entry is named after the archive file without its last extension, e.g.
     * "log.txt.gz" gives "log.txt".
     */
    private final String zip_entry_name;

    /**
     * <p>Create a new instance of wrapper entry with the given name.</p>
     * @param name the name of the wrapper entry
     */
    public at_gzip_entry(String name) {
        zip_entry_name = name;
    }

    @Override
    public String getName() {
        return zip_entry_name;
    }

    @Override
    public long getSize() {
        // Size and time are unknown without reading the whole stream, so both are reported as 0.
        return 0L;
    }

    @Override
    public long getTime() {
        return 0L;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }
}
