package lib3c.os;

import java.util.ArrayList;

import lib3c.lib3c_2;

/**
 * Helper methods for app databases
 */
public class lib3c_app_sqlite {
    public static final String TAG = "3c.app.sqlite";
    public static final String APP_NAME = "app.name";
    public static final String APP_PKG = "app.package";

    public lib3c_app_sqlite() {
    }

    /**
     * Get a list of all databases from app
     *
     * @param pkg     application package
     * @return list of all databases
     */
    public String[] getDBList(String pkg) {
        // find all database files
        if (pkg == null) return getDBList();

        ArrayList<String> dbs = lib3c_2.find("/data/data/" + pkg, ".db", -1);
        // A null result from find becomes an empty array, so callers never receive null.
        if (dbs == null) return new String[0];
        return dbs.toArray(new String[0]);
    }

    /**
     * Get a list of all databases
     *
     * @return list of all databases
     */
    public String[] getDBList() {
        // find all database files
        ArrayList<String> dbs = lib3c_2.find("/data/data", ".db", -1);
        if (dbs == null) return new String[0];
        return dbs.toArray(new String[0]);
    }

    /**
     * Boost a database
     *
     * @param db path to the database file
     * @return true on success
     */
    public boolean boostDB(String db) {
        // Context, mode and owner are captured before VACUUM and REINDEX so they can be put back
        // afterwards.
        String con = lib3c_2.getcon(db);
        String[] perm = lib3c_2.getPermissionsAndOwner(db);

        // The non-short-circuit & makes REINDEX run even when VACUUM fails; the result is true
        // only if both return non-null.
        boolean vac = (((lib3c_2.sqlite3(db, "VACUUM;") != null) & (lib3c_2.sqlite3(db, "REINDEX;") != null)));

        restoreContextPermOwner(db, con, perm);

        // Also restore the -shm and -wal files when present
        if (lib3c_2.exists(db + "-shm")) restoreContextPermOwner(db + "-shm", con, perm);
        // The -shm and -wal files get the main database's context, owner and mode.
        if (lib3c_2.exists(db + "-wal")) restoreContextPermOwner(db + "-wal", con, perm);
        return vac;
    }

    /**
     * Restore a file context, permissions and owner
     *
     * @param file The file to clean
     * @param con  The file context
     * @param perm The file permissions and owner
     */
    private void restoreContextPermOwner(String file, String con, String[] perm) {
        //
        // Put back the database in the box
        //
        if (con != null) lib3c_2.chcon(false, con, file);

        //
        // Fix file permissions
        //
        if (perm != null) {
            // perm[0] is the permission string parsed by getPermissions; perm[1] and perm[2] go to
            // chown.
            lib3c_2.chown(true, false, perm[1], perm[2], file);
            lib3c_2.chmod(true, false, getPermissions(perm[0]), file);
        }
    }

    /**
     * Example: "rwxr-x---" gives 400+200+100+40+10 = 750, a decimal number read as a mode, not
     * octal 0750. Missing positions count as unset, and any other letter, such as s or t, clears
     * that bit.
     */
    public static int getPermissions(String permissions) {
        // Get permissions as an integer whose decimal digits spell the octal mode
        int result = 0;
        char[] req = {'r', 'w', 'x', 'r', 'w', 'x', 'r', 'w', 'x'};
        int[] val = {400, 200, 100, 40, 20, 10, 4, 2, 1};
        for (int i = 0; i < 9; i++) {
            if (i < permissions.length()) {
                if (permissions.charAt(i) == req[i]) result += val[i];
            }
        }
        return result;
    }
}
