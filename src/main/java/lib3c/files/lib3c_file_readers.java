package lib3c.files;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import lib3c.lib3c_2;
import lib3c.lib3c_strings;
import lib3c.lib3c_utils;

public class lib3c_file_readers {
    /**
     * Read an integer from file without randomly recurring exceptions.
     *
     * @param path Path to read
     * @return 0 on failure else integer read from file
     */
    public static int readFileInt(String path) {
        // A file containing "0" and a failed read give the same result.
        return readFileInt(path, 0);
    }

    /**
     * Read an integer from file without randomly recurring exceptions.
     *
     * @param path Path to read
     * @param def Default
     * @return default value on failure else integer read from file
     */
    public static int readFileInt(String path, int def) {
        String line = null;
        try {
            line = readFile(path);
            // Only number format errors are caught; a null read returns the default without
            // logging.
            if (line != null) return Integer.parseInt(line.trim());
        } catch (NumberFormatException e) {
            Log.e("3c.files", "Cannot parse integer from " + line + " (" + path + ")");
        }
        return def;
    }

    /**
     * Read a float from file without randomly recurring exceptions.
     *
     * @param path Path to read
     * @return 0 on failure else float read from file
     */
    public static float readFileFloat(String path) {
        return readFileFloat(path, 0.0f);
    }

    /**
     * Read a float from file without randomly recurring exceptions.
     *
     * @param path Path to read
     * @param def Default
     * @return default value on failure else float read from file
     */
    public static float readFileFloat(String path, float def) {
        String line = null;
        try {
            line = readFile(path);
            if (line != null) return Float.parseFloat(line.trim());
        } catch (NumberFormatException e) {
            // The message says integer, but the value parsed here is a float.
            Log.e("3c.files", "Cannot parse integer from " + line + " (" + path + ")");
        }
        return def;
    }

    /**
     * Read the first line of a file.
     *
     * @param path Path to read
     * @return null on failure else ascii representation
     */
    public static String readFile(String path) {
        // Uses elevated access when root or pseudo access is available.
        String retval = lib3c_2.cat_flat(lib3c_2.root_available || lib3c_2.pseudo_available, path);
        // An empty file is treated like a missing one.
        if (retval == null || retval.length() == 0) return null;
        int pos = retval.indexOf('\n');
        if (pos != -1) retval = retval.substring(0, pos);
        return retval;
    }

    /**
     * Read an array of integers from file.
     *
     * @param path  The file path to read from
     * @return int array
     */
    public static int[] readFileIntArray(String path) {
        int[] retval;
        try {
            // use our multiline reader
            String[] lines = readFileArray(path);
            int count = lines.length;
            retval = new int[count];
            // Every line has to parse; a single bad line makes the result an empty array.
            for (int i = 0; i < count; i++) retval[i] = Integer.parseInt(lines[i]);
        } catch (NumberFormatException e) {
            Log.e("3c.files", "Cannot parse int array ", e);
            retval = new int[0];
        }
        return retval;
    }

    /**
     * Read an array of integers from file.
     *
     * @param path  The file path to read from
     * @param split The character to tokenize a single line on
     * @return int array
     */
    public static int[] readFileIntArray(String path, char split) {
        int[] retval;
        try {
            // use our multiline reader
            String[] lines = readFileArray(path);

            // A single line holds all the values, split on the given character, for example "1 2
            // 3" with ' ' gives {1, 2, 3}.
            if (lines.length == 1) {
                // we read one line, reprocess with tokenizer
                String[] parts = lib3c_strings.splitClean(lines[0], split);
                int count = parts.length;
                retval = new int[count];
                for (int i = 0; i < count; i++) retval[i] = Integer.parseInt(parts[i]);
            } else {
                int count = lines.length;
                retval = new int[count];
                for (int i = 0; i < count; i++) retval[i] = Integer.parseInt(lines[i]);
            }
        } catch (NumberFormatException e) {
            Log.e("3c.files", "Cannot parse int array ", e);
            retval = new int[0];
        }
        return retval;
    }

    /**
     * Read an array of strings from file.
     *
     * @param path  The file path to read from
     * @return string array
     */
    public static String[] readFileStringArray(String path) {
        String[] retval;
        try {
            // use our multiline reader
            String[] lines = readFileArray(path);

            if (lines.length == 1) {
                // we read one line, reprocess with tokenizer
                String[] parts = lib3c_strings.splitClean(lines[0], ' ');
                int count = parts.length;
                retval = new String[count];
                System.arraycopy(parts, 0, retval, 0, count);
            } else {
                int count = lines.length;
                retval = new String[count];
                System.arraycopy(lines, 0, retval, 0, count);
            }
        } catch (NumberFormatException e) {
            Log.e("3c.files", "Cannot parse int array ", e);
            retval = new String[0];
        }
        return retval;
    }

    /**
     * Read multiple lines into an array
     *
     * @param path The file path to read from
     * @return non-empty lines, or an empty array on error
     */
    public static String[] readFileArray(String path) {
        if (!lib3c_2.exists(path)) return new String[0];

        // make the file readable if we have root
        if (!path.startsWith("/proc") && lib3c_2.haveRoot()) {
            // Changes the file's mode to 644 on disk as a side effect of reading it.
            lib3c_2.chmod(lib3c_2.root_available, false, "644", path);
        }

        ArrayList<String> lines = lib3c_2.cat(false, path);
        // Retries with elevated access when the plain read gets nothing.
        if (lines == null || lines.size() == 0) lines = lib3c_2.cat(true, path);
        if (lines == null || lines.size() == 0) {
            Log.w("3c.files", "Failed to read file " + path);
            return new String[0];
        }

        ArrayList<String> collect = new ArrayList<>();
        // Blank lines are dropped, so line indices may differ from those in the file.
        for (String line : lines) if (line.length() != 0) collect.add(line);
        return collect.toArray(new String[0]);
    }

    /**
     * Read a file as UTF-8 into an array
     *
     * @param file file to use
     */
    public static String[] readUTF8FileArray(File file) {
        BufferedReader reader = null;
        ArrayList<String> resultArray;
        try {
            // A buffer of only 20 characters.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), lib3c_utils.standardUTF8()), 20);
            resultArray = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) resultArray.add(line);
        } catch (IOException e) {
            Log.e("3c.files", "Cannot load array from file " + file.getPath());
            return new String[0];
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return resultArray.toArray(new String[0]);
    }

    /**
     * Read a boolean from file, which is true if the first character of the read string is '1', 'y' or 'Y'.
     *
     * @param path the file to check
     * @return TRUE if the first read character is '1', 'y' or 'Y'
     */
    public static boolean readFileBoolean(String path) {
        String line = readFile(path);
        if (line == null || line.length() == 0) return false;
        char item = line.charAt(0);
        return item == '1' || item == 'y' || item == 'Y';
    }
}
