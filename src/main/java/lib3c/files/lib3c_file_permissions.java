package lib3c.files;

import android.util.Log;

import java.util.ArrayList;

import lib3c.lib3c_2;
import lib3c.lib3c_utils;
import lib3c.shell.lib3c_shell_runner;

/**
 * File permissions and security context handling
 */
public class lib3c_file_permissions {
    /**
     * Get a file attributes string
     *
     * @param file The file to query
     * @return The attributes
     */
    public static String getPermissions(ilib3c_file file) {
        // Throws NullPointerException for a non-local file, since getPermissionsAndOwner returns
        // null there; a local file whose lookup fails yields null instead.
        String[] details = getPermissionsAndOwner(file);
        return details[0];
    }

    /**
     * Get a file attributes and ownership string
     *
     * @param file The file to query
     * @return The details, or null if the file is not local
     */
    public static String[] getPermissionsAndOwner(ilib3c_file file) {
        if (!file.isLocal()) return null;
        String[] details = lib3c_2.getPermissionsAndOwner(file.getPath());
        // A short or missing result becomes three nulls, so callers can index 0 to 2 without a
        // length check.
        if (details == null || details.length <= 2) return new String[] { null, null, null };
        return details;
    }

    /**
     * Restore security contexts and access permissions from the at.cfg
     * saved in the given path.
     *
     * @param path The path installed to
     * @return true if permissions set OK
     */
    public static boolean loadPermissionsAndContextsDirect(String path) {
        // Reads at.cfg from the same directory it applies entries under, with ownership left
        // unchanged.
        return loadPermissionsAndContextsDirect(path, path, null);
    }

    /**
     * Restore security contexts and access permissions, reading at.cfg
     * from one path and applying its entries below another path.
     *
     * @param path The path installed to
     * @param orig The path to use to load optional at.cfg
     * @param owner The owner to set or null, given as user.group
     * @return true if permissions set OK
     */
    public static boolean loadPermissionsAndContextsDirect(String path, String orig, String owner) {
        String[] segs;

        if (owner != null)
            segs = lib3c_utils.split(owner, '.');
        else
            segs = null;
        // An owner without exactly one dot is not dropped; it is passed whole as both user and
        // group below.
        if (segs != null && segs.length != 2) {
            Log.w("3c.files", "No uid from " + owner);
            segs = null;
        }

        boolean ret = true;

        // apply permissions, links and ownership listed in at.cfg
        String[] permissions = lib3c_file_readers.readFileArray(orig + "/at.cfg");

        ArrayList<String> files = new ArrayList<>();
        // Each line is "relative path<TAB>mode[<TAB>link target]", where the path, and a link target
        // that starts with a slash, are relative to the install path.
        for (String perm : permissions) {
            String[] segments = lib3c_utils.split(perm, '\t');
            if (segments.length < 2) continue;
            // Any ".." segment could reach outside the install path, so the entry is skipped and
            // the whole result is reported as failed.
            if (hasParentSegment(segments[0]) || (segments.length > 2 && hasParentSegment(segments[2]))) {
                Log.w("3c.files", "Skipping entry outside " + path + ": " + perm);
                ret = false;
                continue;
            }
            String file = path + segments[0];
            String permissionTemp = segments[1];
            String link = segments.length > 2 ? (segments[2].startsWith("/") ? path + segments[2] : segments[2]) : null;
            // The link is created before chmod and chown, so those calls act on the path that was
            // just created.
            if (link != null) {
                ret &= lib3c_2.symln(link, file);
                files.add(file);
            }
            // Failures accumulate with &= so every entry is still tried, and one failure makes the
            // result false.
            ret &= lib3c_2.chmod(true, false, permissionTemp, file);
            if (owner != null) {
                ret &= lib3c_2.chown(true, false, segs != null ? segs[0] : owner, segs != null ? segs[1] : owner, file);
            }
        }
        // Only linked paths get their security context restored, in a single call with
        // space-separated paths, for example "/a/x /a/y".
        if (files.size() != 0) {
            StringBuilder args = new StringBuilder();
            for (String f : files) {
                args.append(f);
                args.append(" ");
            }
            // Removes the trailing space left after the last path.
            if (args.length() != 0)
                args.deleteCharAt(args.length()-1);
            lib3c_2.restorecon(false, args.toString());
        }

        return ret;
    }

    /**
     * Check whether a relative entry contains a parent directory segment
     *
     * @param entry The entry to check
     * @return true if any segment of the entry is ".."
     */
    private static boolean hasParentSegment(String entry) {
        // Only whole segments count, so a name like "a..b" is allowed.
        for (String seg : entry.split("/")) {
            if (seg.equals("..")) return true;
        }
        return false;
    }

    /**
     * Save security contexts and access permissions for a path
     *
     * @param path The path to save security and access permissions for
     */
    public static void savePermissionsAndContexts(String path) {
        // Failures are logged and not rethrown, so a failed save leaves no at.cfg behind and
        // restore later skips nothing.
        try {
            String[] permissions = getPermissionsAndContexts(path);
            lib3c_file_writers.writeFile(path + "/at.cfg", permissions);
        } catch (Exception e) {
            Log.w("3c.files", "Failed", e);
        }
    }

    /**
     * Delete security contexts and access permissions
     *
     * @param path The path to delete save security and access permissions for
     */
    public static void deletePermissionsAndContexts(String path) {
        lib3c_2.rm(false, path + "/at.cfg");
    }

    /**
     * get list of contexts and permissions inside path.
     *
     * @param path path to view
     * @return Array with path permission and contexts
     */
    private static String[] getPermissionsAndContexts(String path) {
        ArrayList<String> map = new ArrayList<>();
        // The first branch parses the library's own listing, in which names are quoted and
        // directory headers end with ':'.
        ArrayList<String> output = lib3c_2.ls(lib3c_2.root_available, true, path);
        String prefix = "/";
        boolean skip = false;
        if (output != null) {
            Log.d("3c.files", "Got internal array of " + output.size() + " elements");
            for (String line : output) {
                // A directory header sets the prefix for the lines after it. For path "/x", the
                // header "/x/bin:" gives the prefix "/bin/".
                if (line.endsWith(":") && line.startsWith(path) && line.length() > path.length()) {
                    prefix = line.substring(path.length(), line.length() - 1) + "/";
                    // Entries under cache and lib are not saved.
                    skip = prefix.startsWith("/cache/") || prefix.startsWith("/lib/");
                    continue;
                } else if (skip) {
                    continue;
                }

                // Characters 1 to 9 of the mode column are the rwx flags; character 0 is the file
                // type.
                int permission = getPermissions(line.substring(1, 10));
                // the file name is quoted in the listing
                int start = line.indexOf('"');
                String name;
                if (start != -1) {
                    name = line.substring(start + 1);
                    int end = name.lastIndexOf('"');
                    start = name.indexOf("\" -> ");
                    // For a symlink the name ends at the closing quote before " -> ", not at the
                    // last quote, which belongs to the target.
                    if (start < end && start != -1) end = start;
                    name = prefix + lib3c_utils.getReverseShellPath(name.substring(0, end));
                    // Only the top-level at.cfg is skipped; a nested one gets a longer prefix.
                    if (name.equals("/at.cfg")) {
                        // skip our own save file
                        continue;
                    }
                } else {
                    continue;
                }
                String link = null;
                if (line.startsWith("l")) {
                    start = line.indexOf("->");
                    if (start != -1) {
                        // Skips the "->" and the space and opening quote after it, and drops the
                        // closing quote at the end.
                        link = line.substring(start+4, line.length() - 1);
                        // A target inside the saved tree is stored relative to it, so restore can
                        // re-root it under a new path.
                        if (link.startsWith(path)) {
                            link = link.substring(path.length());
                        }
                    }
                }
                if (link != null) {
                    map.add(name + "\t" + permission + "\t" + link);
                } else {
                    map.add(name + "\t" + permission);
                }
            }
        } else {
            // Fallback through a plain shell listing. Its prefixes have no leading slash, unlike
            // in the first branch.
            String cmd = "ls -R -Z " + path;
            lib3c_shell_runner runner = new lib3c_shell_runner(cmd);
            output = runner.run().getOutput();
            for (String item : output) {
                String[] segments = item.split(" +");
                // Short lines are headers, totals or blanks rather than file entries.
                if (segments.length <= 4) {
                    if (item.endsWith(":") && item.startsWith(path)) {
                        prefix = item.substring(path.length(), item.length() - 1) + "/";
                        skip = prefix.startsWith("cache/") || prefix.startsWith("lib/");
                    }
                    continue;
                } else if (skip || item.charAt(0) == 'l') {
                    continue;
                }

                int permission = segments[0].length() > 0 ? getPermissions(segments[0].substring(1)) : -1;
                String nam = prefix + segments[4];

                int off = -1;
                // off ends up as the sum of the first four columns and their separators, so the
                // name is searched for starting at the fifth column and names that contain spaces
                // are kept whole.
                for (int i = 0; i < 4; ++i) off += segments[i].length()+1;
                int indexOf = item.lastIndexOf(segments[4], off);
                if (indexOf != -1) nam = prefix + item.substring(indexOf);

                int pos = nam.indexOf(" -> ");
                if (pos != -1) nam = nam.substring(0, pos);

                if (nam.equals("/at.cfg"))
                    continue;

                map.add(nam + "\t" + permission);
            }
        }

        return map.toArray(new String[0]);
    }

    /**
     * Get a file security context
     *
     * @param file The file to query
     * @return The context
     */
    public static String getSeContext(ilib3c_file file) {
        // Wraps the array form, which always returns one slot per input file.
        String[] ret = getSeContext(new ilib3c_file[] { file });
        return ret[0];
    }

    /**
     * Get a set of file security contexts
     *
     * @param files The files to query
     * @return The contexts
     */
    private static String[] getSeContext(ilib3c_file[] files) {
        int count = files.length;
        if (count == 0) return new String[0];

        String[] result = new String[count];

        boolean some_missing = false;
        for (int i = 0; i < count; ++i) {
            result[i] = lib3c_2.getcon(files[i].getPath());
            // Output containing a segfault message is treated as a missing context.
            if (result[i] == null || result[i].contains("Segmentation")) {
                result[i] = null;
                some_missing = true;
            }
        }

        if (some_missing) {
            // One "-d" before all the paths is enough for ls to list directories themselves
            // instead of their contents.
            StringBuilder commandline = new StringBuilder("ls -Z");
            StringBuilder cmd = new StringBuilder();
            boolean seen_dir = false;
            for (ilib3c_file file : files) {
                if (!seen_dir && file.isDirectory()) {
                    commandline.append(" -d");
                    seen_dir = true;
                }
                cmd.append(" ").append(file.getPath());
            }
            commandline.append(cmd.toString());
            lib3c_shell_runner runner = new lib3c_shell_runner(commandline.toString());
            ArrayList<String> out = runner.fallback().run().getOutput();

            // Results are only mapped back when there is exactly one output line per file, because
            // matching is by position.
            if (out.size() == count) {
                // Try to get the right position of the context
                int split_count = 0;
                int context = -1;
                for (int i = 0; i < count; ++i) {
                    String[] seps = out.get(i).split(" +");
                    // The context column is searched for again only when the column count changes
                    // from the line before.
                    if (split_count != seps.length) {
                        split_count = seps.length;
                        context = -1;
                        for (int j = 0; j < split_count; ++j) {
                            if (seps[j].contains("object_r")) {
                                context = j;
                                break;
                            }
                        }
                    }
                    if (context != -1) result[i] = seps[context];
                }
            }
        }

        return result;
    }

    /**
     * Get an integer based on the last bits of a file attribute integer
     *
     * @param mode File attributes
     * @return integer with number matching part of the file attributes
     */
    public static int getPermissions(String mode) {
        // Reads up to nine rwx characters and returns their octal digits in decimal form. For
        // example "rwxr-x---" gives 750. Missing characters count as unset.
        int value = 0;
        int[] vals = new int[] {400,200,100,40,20,10,4,2,1};
        char[] keys = new char[] {'r','w','x','r','w','x','r','w','x'};
        for (int i = 0; i < 9; i++)
            if (i < mode.length() && mode.charAt(i) == keys[i])
                value += vals[i];
        return value;
    }

    /**
     * Get the system file context ("u:object_r:system_file:s0")
     *
     * @return system file context
     */
    public static String getSystemContext() {
        return "u:object_r:system_file:s0";
    }
}
