package lib3c.files;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import lib3c.lib3c_utils;

public class lib3c_file_helper
{
    /**
     * Returns true if scheme is a known lib3c URI scheme
     *
     * @param scheme The scheme to test for
     * @return true if known
     */
    public static boolean isKnownScheme(String scheme) {
        // Exact, case-sensitive match; a null scheme throws NullPointerException.
        for (String knownScheme : lib3c_file_helper.knownScheme) {
            if (scheme.equals(knownScheme)) {
                return true;
            }
        }
        return false;
    }

    public static String[] knownScheme = { "file", "content", "smb", "smb2", "db", "web", "webs", "ftp", "ftps", "dbx"};

    /**
     * Creates a simple file path
     *
     * @param base The parent folders
     * @param child The child file
     *
     * @return the lib3c_file to storage in parent folder
     */
    public static ilib3c_file create(ilib3c_file base, String child) {
        return create(base.getPath(), child);
    }

    public static ilib3c_file create(String base, String child) {
        // Concat path
        String dest = concat(base, child);

        // Return the file
        return lib3c_file_create.create(dest);
    }

    public static String[] list(String[] sdCardLocation)
    {
        // Convert to string array
        ilib3c_file[] files = listFiles(sdCardLocation);
        // Only names are returned. Duplicates across locations are kept.
        String[] strings = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            strings[i] = files[i].getName();
        }
        return strings;

    }

    public static ilib3c_file[] listFiles(String[] sdCardLocation)
    {
        ArrayList<ilib3c_file> list = new ArrayList<>();
        // A failing location is logged and skipped, so the other locations are still listed.
        for (String path : sdCardLocation) {
            // Allocate the file
            ilib3c_file external = lib3c_file_create.create(path);

            // Use quick listing for documents on API 29+
            ilib3c_file[] files;
            try {
                // Quick listing is used only for documents on API 29 and later.
                if (external instanceof lib3c_document && lib3c_utils.isMinAPI(29))
                {
                    files = ((lib3c_document)external).quickListFiles();
                }
                else
                {
                    files = external.listFiles();
                }
            }
            catch (Exception e)
            {
                Log.e("3c.files", "Listing " + external.getUserPath() + " failed", e);
                files = null;
            }

            // A null result, which listFiles uses for errors, counts as no files.
            if (files != null)
            {
                list.addAll(Arrays.asList(files));
                Log.w("3c.files", "Listed " + files.length + " under " + external.getUserPath());
            }
            else
            {
                Log.w("3c.files", "No file under " + external.getUserPath());
            }
        }

        Log.w("3c.files", "Listed " + list.size() + " under " + sdCardLocation.length + " folders");

        return list.toArray(new ilib3c_file[0]);
    }


    public static String concat(String base, String child)
    {
        // Null child: keep base
        if (child == null) return base;

        // Check file separator and simply concat best way possible
        boolean baseSep = base.endsWith("/");
        boolean childSep = child.startsWith("/");
        // Exactly one separator ends up between parts: "/a/" + "/b" and "/a" + "b" both give
        // "/a/b". An empty child gives "/a/".
        if (baseSep && childSep)
        {
            return base + child.substring(1);
        }
        else if (!baseSep && !childSep)
        {
            return base + "/" + child;
        }
        else
        {
            return base + child;
        }
    }

    /**
     * Creates a simple file path
     *
     * @param base The parent folders
     * @param child The child file
     *
     * @return the lib3c_file to storage in parent folder
     */
    public static ilib3c_file create(String[] base, String child)
    {
        // Try each folder to check which one contains the file
        for (String dir : base)
        {
            // Assume dir is a proper URI base
            String dest = concat(dir, child);

            // Test the file
            ilib3c_file current = lib3c_file_create.create(dest);
            // The first location where the child exists wins. For local files, exists() may run a
            // root query.
            if (current.exists())
            {
                return current;
            }
        }

        // Default to the first one
        String dest = concat(base[0], child);
        // When no location holds the file, the first one is used. An empty array throws
        // ArrayIndexOutOfBoundsException here.
        return lib3c_file_create.create(dest);
    }
}
