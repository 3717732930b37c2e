package lib3c.files;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Config information structure for lib3c_zip calls
 */
public class lib3c_zip_config
{
    /**
     * Called once the ZIP operation finishes, with its success flag and this config.
     */
    public interface lib3c_zip_config_callback {
        void callBack(boolean result, lib3c_zip_config zipConfig);
    }

    // main source of fileMap
    public ilib3c_file source;
    
    // source from assets?
    public boolean fromAssets;
    
    // map of files to add
    public ArrayList<lib3c_zip_config_entry> fileMap = new ArrayList<>();
    
    // target destination ZIP file
    public ilib3c_file dest;
    
    // target destination stream or null to use the destination file specified as dest
    public OutputStream destStream;
    
    // should we follow symbolic links or store them as is?
    public boolean followLinks;
    
    // should we use absolute path, or keep it relative?
    public boolean usePath;
    
    // should we save symbolic links with additional comment (not followed) or keep it simple (links are followed)
    public boolean saveLinks;
    
    // call back when done
    public lib3c_zip_config_callback callBack;
    
    // list of exclusions
    public ArrayList<ilib3c_file> excludeList;

    /**
     * Constructor with one file
     * @param f the file to add
     * @param asset if the file is an asset file
     * @param dest the destination file
     * @param stream an optional destination stream
     * @param followLinks flag to recursively add links
     * @param usePath use relative path from file specification (or name only if false)
     * @param callBack call back
     */
    public lib3c_zip_config(ilib3c_file f, boolean asset, ilib3c_file dest, OutputStream stream, boolean followLinks, boolean usePath, lib3c_zip_config_callback callBack)
    {
        // This constructor leaves destStream as given; a null stream means the dest file is
        // written instead.
        fromAssets = asset;
        source = f;
        this.dest = dest;
        this.destStream = stream;
        this.followLinks = followLinks;
        this.usePath = usePath;
        this.callBack = callBack;
        excludeList = new ArrayList<>();
    }

    /**
     * Constructor with one file
     * @param f the file to add
     * @param asset if the file is an asset file
     * @param dest the destination file
     * @param followLinks flag to recursively add links
     * @param usePath should we store relative path of the files on ZIP, or just file names?
     * @param callBack call back
     */
    public lib3c_zip_config(ilib3c_file f, boolean asset, ilib3c_file dest, boolean followLinks, boolean usePath, lib3c_zip_config_callback callBack)
    {
        // No stream argument: destStream stays null, so output goes to the dest file.
        fromAssets = asset;
        source = f;
        this.dest = dest;
        this.followLinks = followLinks;
        this.usePath = usePath;
        this.callBack = callBack;
        excludeList = new ArrayList<>();
    }

    /**
     * Set call back property
     * @param cb the call back to call when done
     * @return fluent this
     */
    public lib3c_zip_config setCallBack(lib3c_zip_config_callback cb)
    {
        callBack = cb;
        return this;
    }

    /**
     * Set save links property
     * @param sl set to default false to follow links when saving (slower), set to true to not follow links (faster but links items saved with special comment!)
     * @return fluent this
     */
    public lib3c_zip_config saveLinks(boolean sl)
    {
        saveLinks = sl;
        return this;
    }

    /**
     * Helper fluent method to add a file with the file name as relative path in the ZIP file
     * @param f the file or directory to add
     * @return fluent this
     */
    public lib3c_zip_config addFile(ilib3c_file f)
    {
        // A null ZIP path means the entry is stored under the file name instead of a custom path.
        fileMap.add(new lib3c_zip_config_entry(null, f));
        return this;
    }

    /**
     * Helper fluent method to add a file with the file name as relative path in the ZIP file
     * @param fileList the array list of files or directories to add
     * @return fluent this
     */
    public lib3c_zip_config addFiles(ArrayList<ilib3c_file> fileList)
    {
        int j = fileList.size();
        for (int i = 0; i < j; i++) {
            fileMap.add(new lib3c_zip_config_entry(null, fileList.get(i)));
        }
        return this;
    }

    /**
     * Helper fluent method to add a file with a custom zip file name relative path
     * @param path relative path in the ZIP file
     * @param f the file or directory to add
     * @return fluent this
     */
    public lib3c_zip_config addMapping(String path, ilib3c_file f)
    {
        fileMap.add(new lib3c_zip_config_entry(path, f));
        return this;
    }

    /**
     * Helper fluent method to add a list of files with a custom zip file name relative path
     * @param list entries in the ZIP to places in the file system
     * @return fluent this
     */
    public lib3c_zip_config addMappings(ArrayList<lib3c_zip_config_entry> list)
    {
        // Entries are added as given; duplicates are not filtered.
        fileMap.addAll(list);
        return this;
    }

    /**
     * Helper fluent method to exclude a file or directory from zip export
     * @param f the file or directory to exclude
     * @return fluent this
     */
    public lib3c_zip_config addExclusion(ilib3c_file f)
    {
        // Exclusions accumulate; nothing in this class removes them.
        excludeList.add(f);
        return this;
    }
}
