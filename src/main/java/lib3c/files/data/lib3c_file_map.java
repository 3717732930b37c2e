package lib3c.files.data;

import java.util.HashMap;

import lib3c.files.ilib3c_file;

/**
 * Specialized HashMap class for file details (with custom equality)
 *
 * @param <E> the type of the stored details
 */
public class lib3c_file_map<E> extends HashMap<ilib3c_file, E> {
    /**
     * Lookups compare every key with equals instead of hashing, so each call is linear in the map
     * size.
     */
    private static final long serialVersionUID = 5814655272884650989L;

    /**
     * Check if the map contains a specific file
     *
     * @param key the file to check for inclusion
     * @return true if the map contains the file (custom equality)
     */
    public boolean containsKey(ilib3c_file key) {
        synchronized (this) {
            for (ilib3c_file tmp : keySet()) {
                if (key.equals(tmp)) return true;
            }
            return false;
        }
    }

    /**
     * Get the details for a specific file
     *
     * @param key the file to search for inside the map
     * @return the map of details if found in the map (custom equality)
     */
    public E get(ilib3c_file key) {
        // A null key never matches, so it returns null without scanning.
        if (key == null) return null;
        for (ilib3c_file tmp : keySet()) {
            if (key.equals(tmp)) return super.get(tmp);
        }
        return null;
    }

    @Override
    public E put(ilib3c_file key, E value) {
        synchronized (this) {
            for (ilib3c_file tmp : keySet()) {
                // An equal key already stored is kept and only its value replaced, so equal files
                // never get two entries.
                if (key.equals(tmp)) return super.put(tmp, value);
            }
            return super.put(key, value);
        }
    }

    public E remove(ilib3c_file key) {
        synchronized (this) {
            for (ilib3c_file tmp : keySet()) {
                if (key.equals(tmp)) return super.remove(tmp);
            }
            // With no equal key, this falls back to the plain HashMap remove.
            return super.remove(key);
        }
    }
}
