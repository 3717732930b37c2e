package lib3c.files;

/**
 * Custom ZIP entry mapping
 */
public class lib3c_zip_config_entry {
    public String zip_path;
    public ilib3c_file f;

    /**
     * Constructor
     * @param zip_path path inside the zip file
     * @param f file in the file system
     */
    public lib3c_zip_config_entry(String zip_path, ilib3c_file f) {
        // A null zip_path means no custom name was given inside the ZIP.
        this.zip_path = zip_path;
        this.f = f;
    }
}
