package lib3c.apps.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import lib3c.apps.ilib3c_app_info;
import lib3c.apps.lib3c_app_backups;
import lib3c.apps.lib3c_apps;
import lib3c.apps.lib3c_backup_info;
import lib3c.db.lib3c_db;
import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;
import lib3c.files.lib3c_file_helper;
import lib3c.files.utils.lib3c_mount_info;
import lib3c.lib3c_2;
import lib3c.lib3c_utils;

/**
 * This is a package cache over four SQLite tables. Names and backup info are loaded whole into
 * static maps shared by all instances and guarded by lock_object. Icons are cached per instance in
 * mutable_drawables.
 */
public class lib3c_package_table extends lib3c_db implements ilib3c_app_info {

    /**
     * The SQLite tables names
     */
    public final static String TABLE_BACKUPS = "backups";
    private final static String TABLE_NAMES = "names";
    private final static String TABLE_ICONS = "icons";
    private final static String TABLE_SIZES = "sizes";

    /**
     * The SQLite tables columns
     */
    private final static String KEY_PKG_NAME = "package";
    private final static String KEY_NAME = "name";
    private final static String KEY_DEST = "dest";
    private final static String KEY_ICON = "icon";
    private final static String KEY_VERSION = "version";
    private final static String KEY_VERSION_CODE = "code";
    private final static String KEY_BACKUP_SIZE = "backup_size";
    private final static String KEY_BACKUP_COUNT = "count";
    private final static String KEY_SIZE1 = "size1";
    private final static String KEY_SIZE2 = "size2";
    private final static String KEY_LAST_MOD = "last_mod";

    /**
     * The SQLite table schemas
     */
    final static String NAMES_DB_CREATE =
            "create table names (package text primary key not null, name text not null);";
    final static String ICONS_DB_CREATE =
            "create table icons (package text primary key not null, icon blob not null);";
    final static String BACKUPS_DB_CREATE =
            "create table backups (package text primary key not null, name text not null, version text not null, dest text, code integer, backup_size long, last_mod long, count integer);";
    public final static String SIZES_DB_CREATE =
            "create table sizes (package text primary key not null, size1 long, size2 long, last_mod long);";

    /**
     * The size of the app icons, 128x128
     */
    public final static int ICON_SIZE = 128;

    /**
     * The initial capacity of the in-memory package caches
     */
    private final static int MAX_PACKAGES = 500;

    /**
     * The cache variables for package names and backup info
     * Note: bitmaps are cached in the mutable_drawables HashMap
     */
    private static HashMap<String,String> packageNames = null;
    private static HashMap<String,lib3c_backup_info> packageBackups = null;

    /**
     * The lock object and lock count
     */
    private static Integer lock_count = 0;
    /**
     * This guards lock_count and both static maps.
     */
    private static final Object lock_object = new Object();

    /**
     * The backups helper
     */
    private lib3c_app_backups appBackups;

    /**
     * The lib3c_package_table constructor creates a lib3c_app_backups object
     * @param context The application context
     */
    public lib3c_package_table(Context context) {
        super(context, new lib3c_apps_db());
        appBackups = new lib3c_app_backups();
    }

    /**
     * The lib3c_package_table constructor using an existing database
     * @param context The application context
     * @param mDB The database to use
     */
    public lib3c_package_table(Context context, SQLiteDatabase mDB) {
        // appBackups stays null with this constructor, so updateBackupData and getBackupInfo need
        // the other one.
        super(context, mDB);
    }

    @Override
    public void close() {
        // lock_count is only decremented while it is positive. The shared maps are released when
        // it reaches zero, and the next lookup reloads them from the database.
        super.close();
        synchronized (lock_object) {
            if (lock_count > 0) {
                lock_count--;
                if (lock_count == 0) {
                    if (packageNames != null) {
                        packageNames.clear();
                        packageNames = null;
                    }
                    if (packageBackups != null) {
                        packageBackups.clear();
                        packageBackups = null;
                    }
                }
            }
        }
    }

    /**
     * Get backup information from the SQLite database
     * @param pkg The package name
     * @return The backup information for the package
     */
    public lib3c_backup_info getBackupData(String pkg)
    {
        // The first call loads the whole backups table in one query. Later calls only read the
        // static map, until close() or clearAllAppData() drops it.
        synchronized (lock_object) {
            if (packageBackups == null) {
                // The map is created before the database check. If the database is null or the
                // query fails, the empty map stays in place and later calls answer from it without
                // querying again.
                packageBackups = new HashMap<String,lib3c_backup_info>(MAX_PACKAGES);
    
                if (getDB() == null) return null;
    
                try {
                    // The column order here fixes the cursor indexes 0 to 7 read below, so keep
                    // the two in step.
                    Cursor curs = getDB().query(TABLE_BACKUPS, new String [] { KEY_PKG_NAME, KEY_NAME, KEY_DEST, KEY_VERSION, KEY_VERSION_CODE, KEY_BACKUP_SIZE, KEY_BACKUP_COUNT, KEY_LAST_MOD },
                            null, null, null, null, null);
                    if (curs != null) {
                        while (curs.moveToNext()) {
                            lib3c_backup_info bkp = new lib3c_backup_info();
                            String pkgName = curs.getString(0);
                            bkp.name = curs.getString(1);
                            bkp.destination = curs.getString(2);
                            bkp.version = curs.getString(3);
                            bkp.code = curs.getInt(4);
                            bkp.size = curs.getLong(5);
                            bkp.count = curs.getInt(6);
                            bkp.last_mod = curs.getLong(7);
    
                            packageBackups.put(pkgName, bkp);
                        }
                        curs.close();
                    }
                } catch (Exception e) {
                    Log.e("3c.apps", "Failed loading package backup " + pkg, e);
                    return null;
                }
            }
    
            // return backup data
            return packageBackups.get(pkg);
        }
    }

    /**
     * Determine the package size (data + apk size)
     * @return An array of size [apk size, data size]
     */
    public long[] determinePackageSize(ApplicationInfo ai)
    {
        // With root, sizes are measured on the raw paths; without it, they come from the package
        // manager.
        if (lib3c_2.root_available) {
            // apk paths
            String srcPath = lib3c_apps.getAppPath(ai);
            String legacyPath = null;
            String oatPath = null;
            String dalvik = null;
            
            if (srcPath != null) {
                // odex path next to the apk
                legacyPath = srcPath.substring(0, srcPath.length() - 4) + ".odex";
                
                // oat folder next to the apk
                int index = srcPath.lastIndexOf('/');
                // The oat folder sits beside the apk, so "/data/app/foo/base.apk" gives
                // "/data/app/foo/oat".
                if (index != -1) {
                    oatPath = srcPath.substring(0, index) + "/oat";
                } else {
                    oatPath = srcPath;
                }
            }
            
            String dalvikPath = lib3c_apps.getAppPath(ai);
            if (dalvikPath != null) {
                dalvik = lib3c_apps.getDalvikPath() + dalvikPath.replaceAll("/", "@").substring(1) + "@classes.dex";
            }
    
            // get sizes of apk, oat, odex, dalvik cache, obb and data folders
            long[] sizes = lib3c_2.du(true, new String[] {
                    srcPath,
                    oatPath, // oat folder
                    legacyPath, // odex path
                    dalvik, // dalvik cache path
                    lib3c_mount_info.getExternalStorageDirectory(context).getPath() + "/Android/obb/" + ai.packageName,
                    "/data/data/" + ai.packageName,
                    lib3c_mount_info.getExternalFilesDir(context) + "/" + ai.packageName
            });
            long size1 = sizes[0]+sizes[1]+sizes[3]+sizes[2]+sizes[4];
            long size2 = sizes[6]+sizes[5];
            
            // save
            setPackageSize(ai.packageName, size1, size2);
            
            return new long[] { size1, size2 };
        } else {
            // Here sizes[0] is taken as the application size and sizes[1] as the data size.
            long[] sizes = lib3c_apps.getPackageSize(context, context.getPackageManager(), ai.packageName);
            
            setPackageSize(ai.packageName, sizes[0], sizes[1]);
            
            return new long[] { sizes[0], sizes[1] };
        }
    }

    /**
     * Save an app size
     * @param pkg The package name
     * @param size1 The application size
     * @param size2 The data size
     */
    public void setPackageSize(String pkg, long size1, long size2)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_PKG_NAME, pkg);
        values.put(KEY_SIZE1, size1);
        values.put(KEY_SIZE2, size2);
        // The save time in milliseconds is returned by getPackageSize as the third value, so
        // callers can tell how old the sizes are.
        values.put(KEY_LAST_MOD, new Date().getTime());

        Log.v("3c.apps", "Saving package " + pkg + " sizes " + size1 + " + " + size2);
        // An existing row is updated, otherwise a row is inserted. Because insert() reports
        // failure with -1, an update is tried in that case.
        if (getPackageSize(pkg) != null) {
            int rows = getDB().update(TABLE_SIZES, values, KEY_PKG_NAME + " = ?", new String[] { pkg });
            Log.v("3c.apps", "Updated package " + pkg + " data (" + rows + ")");
        } else {
            try {
                long id = getDB().insert(TABLE_SIZES, null, values);
                if (id == -1L) {
                    int rows = getDB().update(TABLE_SIZES, values, KEY_PKG_NAME + " = ?", new String[] { pkg });
                    Log.v("3c.apps", "Updated package " + pkg + " data (" + rows + ")");
                } else {
                    Log.v("3c.apps", "Insert package " + pkg + " data (" + id + ")");
                }
            } catch (Exception e) {
                Log.e("3c.apps", "Failed to save/update package " + pkg + " size information", e);
            }
        }
    }

    /**
     * Read a package size from the SQLite database
     * @param pkg The package name
     * @return An array of {application size, data size, last modification time} or null if not found
     */
    public long[] getPackageSize(String pkg)
    {
        // This returns null when no row matches, when the cursor is null, or when the query
        // throws.
        try {
            Cursor curs = getDB().query(TABLE_SIZES,
                new String [] { KEY_SIZE1, KEY_SIZE2, KEY_LAST_MOD },
                KEY_PKG_NAME + " = ?", new String[] { pkg },
                null, null, null);
            if (curs != null) {
                if (curs.moveToNext()) {
                    long size1 = curs.getLong(0);
                    long size2 = curs.getLong(1);
                    long last_mod = curs.getLong(2);
                    curs.close();
                    return new long[] { size1, size2, last_mod };
                }
                
                curs.close();
                return null;
            }
        } catch (Exception e) {
            Log.e("3c.apps", "Failed loading package " + pkg + " sizes", e);
            return null;
        }
        
        return null;
    }

    /**
     * Save backup information to the SQLite database
     * @param pkg The package name
     * @param bkp The backup information to save
     */
    public void setBackupData(String pkg, lib3c_backup_info bkp)
    {
        // The existence check goes through getBackupData, which creates packageBackups first, so
        // the map exists for the put below.
        if (getBackupData(pkg) != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_PKG_NAME, pkg);
                values.put(KEY_NAME, bkp.name);
                values.put(KEY_DEST, bkp.destination);
                values.put(KEY_VERSION, bkp.version);
                values.put(KEY_VERSION_CODE, bkp.code);
                values.put(KEY_BACKUP_SIZE, bkp.size);
                values.put(KEY_BACKUP_COUNT, bkp.count);
                values.put(KEY_LAST_MOD, bkp.last_mod);

                getDB().update(TABLE_BACKUPS, values, KEY_PKG_NAME + " = ?", new String[] { pkg });
                synchronized (lock_object) {
                    // The cache holds bkp itself, so later changes to that object show up in the
                    // cache without another save.
                    packageBackups.put(pkg, bkp);
                }
            } catch (Exception e) {
                Log.e("3c.apps", "Failed to update backup information", e);
            }
        } else {
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_PKG_NAME, pkg);
                values.put(KEY_NAME, bkp.name);
                values.put(KEY_DEST, bkp.destination);
                values.put(KEY_VERSION, bkp.version);
                values.put(KEY_VERSION_CODE, bkp.code);
                values.put(KEY_BACKUP_SIZE, bkp.size);
                values.put(KEY_BACKUP_COUNT, bkp.count);
                values.put(KEY_LAST_MOD, bkp.last_mod);

                getDB().insert(TABLE_BACKUPS, null, values);
                synchronized (lock_object) {
                    packageBackups.put(pkg, bkp);
                }
            } catch (Exception e) {
                Log.e("3c.apps", "Failed to save backup information", e);
            }
        }
    }

    /**
     * Delete a package backup info from the database
     * @param pkg The package name
     */
    public void deleteBackupData(String pkg)
    {
        // The row is deleted only when a cached entry exists. The memory entry is removed in every
        // case.
        if (getBackupData(pkg) != null) {
            try {
                getDB().delete(TABLE_BACKUPS, KEY_PKG_NAME + " = ?", new String[] { pkg });
            } catch (Exception e) {
                Log.e("3c.apps", "Failed to delete backup", e);
            }
        }
        // remove from memory cache
        synchronized (lock_object) {
            packageBackups.remove(pkg);
        }
    }

    /**
     * Update the backup data for the given package name: useful to call if you suspect something has
     *  changed, like a package being installed/uninstalled
     * @param pkgName The package name
     * @return The updated backup information
     */
    public lib3c_backup_info updateBackupData(String pkgName) {
        // get from DB
        lib3c_backup_info bkp = getBackupData(pkgName);
        // A missing entry starts empty so its fields can be filled from the backup files.
        if (bkp == null) bkp = new lib3c_backup_info();
    
        // refresh stored data
        String[] info = getBackupInfo(pkgName);
        // An empty result leaves the cached name, destination and store unchanged.
        if (info.length != 0) {
            bkp.name = info[0];
            bkp.destination = info[1];
            bkp.store = info[2];
        }

        // With no name left, both the row and the cache entry are dropped.
        if (bkp.name == null) {
            // app or all backups deleted
            deleteBackupData(pkgName);
            return null;
        }

        // refresh backups sizes and version
        ilib3c_file[] backups = appBackups.getAvailableBackups(pkgName);
        if (backups != null && backups.length > 0) {
            bkp.count = backups.length;
            ilib3c_file backupDir = backups[0];
            if (bkp.destination == null) {
                // new backup
                bkp.destination  = "/data/app/" + pkgName + ".apk";
            }
            // A backup directory name is read as "<code>_<version>", so "42_1.2" gives code 42 and
            // version "1.2". Any other number of parts leaves version and code as they were.
            String[] version = lib3c_utils.split(backupDir.getName(), '_');
            if (version.length == 2) {
                // get version
                bkp.version = version[1].replace("_", " ");
                bkp.code = lib3c_utils.safeIntParser(version[0], 0);
            }
            appBackups.fillInSizes(bkp, pkgName);
            
            setBackupData(pkgName, bkp);
        } else {
            // no backup
            deleteBackupData(pkgName);
            return null;
        }
    
        return bkp;
    }

    /**
     * Update the backup data for the given package info
     * @param pkgData The package info of the installed package
     * @return The updated backup information
     */
    public lib3c_backup_info updateBackupData(ApplicationInfo pkgData) {
        if (pkgData != null) {
            // refresh data data
            lib3c_backup_info bkp = getBackupData(pkgData.packageName);
            // A new entry takes its name from the installed application.
            if (bkp == null) {
                bkp = new lib3c_backup_info();
                bkp.name = lib3c_apps.getAppName(context, pkgData);
            } else {
                if (bkp.last_mod >= appBackups.getLastMod(pkgData.packageName)) {
                    // already there, no change
                    Log.d("3c.apps", "Backup " + pkgData.packageName + " up-to-date, not refreshing");
                    return bkp;
                }
            }

            Log.d("3c.apps", "Refreshing backup " + pkgData.packageName + " up-to-date, not refreshing");

            // update with installation data
            ilib3c_file[] backups = appBackups.getAvailableBackups(pkgData.packageName);
            // Only a null array clears size and deletes the row. An empty array just sets count to
            // 0.
            if (backups != null) {
                bkp.count = backups.length;
                if (backups.length > 0) {
                    ilib3c_file backupDir = backups[0];
                    if (backupDir != null) {
                        String apk  = backupDir.getPath() + "/" + pkgData.packageName + ".apk";
                        String[] version = lib3c_utils.split(backupDir.getName(), '_');
                        // When the directory name does not hold the version, it is read from the
                        // backed up apk.
                        if (version.length == 2) {
                            // get version
                            bkp.version = version[1].replace("_", " ");
                            bkp.code = lib3c_utils.safeIntParser(version[0], 0);
                        } else {
                            // parse the apk to get version
                            try {
                                // archive info is only read from local files
                                ilib3c_file apkF = lib3c_file_create.create(apk);
                                // getPackageArchiveInfo takes a filesystem path, so it is only
                                // tried for local files. Backups elsewhere keep their previous
                                // version.
                                if (apkF.isLocal()) {
                                    PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(apk, 0);
                                    if (pkgInfo != null) {
                                        bkp.version = pkgInfo.versionName;
                                        bkp.code = pkgInfo.versionCode;
                                    } else {
                                        Log.e("3c.apps", "No package info from archive " + apk);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("3c.apps", "Failed to retrieve archive info from " + apk, e);
                            }
                        }
                    }
                    appBackups.fillInSizes(bkp, pkgData.packageName);
                }
            } else {
                // no/deleted backup
                bkp.count = 0;
                bkp.size = 0;
                deleteBackupData(pkgData.packageName);
            }
            
            // system paths
            if ((pkgData.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                String srcName = new File(pkgData.sourceDir).getName();
                bkp.destination = "/system/app/" + srcName;
            } else {
                bkp.destination = lib3c_apps.getAppPath(pkgData);
            }
            
            // set to DB
            setBackupData(pkgData.packageName, bkp);

            return bkp;
        }
        return null;
    }

    /**
     * Drop and recreate all tables, then clear the memory caches
     */
    public void clearAllAppData()
    {
        // The tables are dropped and recreated, then the memory caches are emptied so later
        // lookups read from the new empty tables.
        getDB().execSQL("drop table IF EXISTS backups;");
        getDB().execSQL("drop table IF EXISTS names;");
        getDB().execSQL("drop table IF EXISTS icons;");
        getDB().execSQL("drop table IF EXISTS sizes;");
        getDB().execSQL(NAMES_DB_CREATE);
        getDB().execSQL(BACKUPS_DB_CREATE);
        getDB().execSQL(ICONS_DB_CREATE);
        getDB().execSQL(SIZES_DB_CREATE);
        mutable_drawables.clear();
        if (packageNames != null) {
            packageNames.clear();
            packageNames = null;
        }
        if (packageBackups != null) {
            packageBackups.clear();
            packageBackups = null;
        }
    }

    /**
     * In-memory icon cache, by package name
     */
    private final HashMap<Object, BitmapDrawable> mutable_drawables = new HashMap<Object, BitmapDrawable>();

    /**
     * Get a new icon (recreate, don't reuse) for the given application with default recommended size
     * @param ai The application we want the drawable from
     * @return The drawable for the icon
     */
    private BitmapDrawable getFreeIcon(ApplicationInfo ai) {
        // This always builds a fresh icon and writes it to the icons table, which replaces any
        // earlier row for the package.
        BitmapDrawable newIcon;
        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(ai);
            // A state list is reduced to its current drawable so a bitmap inside it can be resized
            // directly.
            if (drawable instanceof StateListDrawable) {
                drawable = ((StateListDrawable)drawable).getCurrent();
            }
            if (drawable instanceof BitmapDrawable) {
                newIcon = lib3c_apps.getResizedDrawable((BitmapDrawable)drawable, ICON_SIZE, ICON_SIZE);
            } else {
                // Non-bitmap drawables are rendered onto a new ICON_SIZE x ICON_SIZE canvas.
                Bitmap bmp = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                drawable.draw(canvas);
                newIcon = new BitmapDrawable(context.getResources(), bmp);
            }

            Log.d("3c.apps", "Saving icon for " + ai.packageName);
            setDrawableToDB(ai.packageName, newIcon);
            return newIcon;
        } catch (Throwable e) {
            Log.e("3c.apps", "Failed to create drawable from APK " + ai.packageName + " in DB", e);
            // attempt to free memory
            System.gc();
            return null;
        }
    }

    /**
     * Get a new icon (recreate, don't reuse) for the given application with default recommended size
     * @param pkgName The package name we want the drawable from
     * @param srcPath The APK source path (for package backup)
     * @return The drawable for the icon
     */
    public BitmapDrawable getFreeIcon(String pkgName, String srcPath) {
        try {
            // The icons table is tried first; the package manager is only asked on a miss.
            BitmapDrawable newIcon = getDrawableFromDB(pkgName);
            if (newIcon == null) {
                // get the app info
                ApplicationInfo ai = lib3c_apps.getAppInfo(context, pkgName);
                // A package that is not installed falls back to the apk at srcPath, such as a
                // backup copy.
                if (ai == null && srcPath != null) {
                    // Apks under /mnt/asec/ are made world readable first so the archive can be
                    // parsed.
                    if (srcPath.startsWith("/mnt/asec/")) {
                        // make sure the APK is readable
                        lib3c_2.chmod(true, false, "666", srcPath);
                    }

                    // get the app info from the archive
                    ilib3c_file apkF = lib3c_file_create.create(srcPath);
                    if (apkF.isLocal()) {
                        PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(srcPath, 0);
                        if (pkgInfo != null && pkgInfo.applicationInfo != null) {
                            ai = pkgInfo.applicationInfo;
                            // The archive's ApplicationInfo is given the apk path as its source so
                            // the package manager can load the icon resources from that file.
                            pkgInfo.applicationInfo.sourceDir = srcPath;
                            pkgInfo.applicationInfo.publicSourceDir = srcPath;
                        } else {
                            Log.e("3c.apps", "No package info from archive " + srcPath);
                        }
                    }
                }
                if (ai != null) {
                    newIcon = getFreeIcon(ai);
                }
            }
            return newIcon;
        } catch (Exception e) {
            Log.e("3c.apps", "Failed to retrieve icon", e);
            return null;
        }
    }

    /**
     * Get the icon for the given application
     * @param ai The application we want the drawable from
     * @return The drawable for the icon
     */
    @Override
    public BitmapDrawable getIcon(ApplicationInfo ai) {
        return getIcon(ai.packageName, lib3c_apps.getAppPath(ai));
    }

    /**
     * Get the icon for the given application
     * @param pkgName The package name we want the drawable from
     * @param srcPath The APK source path (for package backup)
     * @return The drawable for the icon
     */
    public BitmapDrawable getIcon(String pkgName, String srcPath) {
        // from memory cache (cached bitmaps are mutable)
        synchronized (mutable_drawables) {
            // Icons are cached per package name for the lifetime of this instance, and the same
            // drawable object is handed to every caller.
            BitmapDrawable mutable = mutable_drawables.get(pkgName);
            if (mutable != null) {
                return mutable;
            }
        }

        // recreate a bitmap from the DB
        BitmapDrawable newIcon = getFreeIcon(pkgName, srcPath);

        // put that within the memory cache for further reuse
        synchronized(mutable_drawables) {
            // A null icon is stored as well. get() returns null for it, so the next call tries
            // again.
            mutable_drawables.put(pkgName, newIcon);
        }

        // return (mutable) drawable
        return newIcon;
    }

    /**
     * Get the name for the given package
     * @param pkg The package name
     * @return The application name or null if not found
     */
    public String getName(String pkg) {
        // File cache with names
        return getNameFromDB(pkg);
    }

    /**
     * Get the name for the given application
     * @param ai The application to get the name from
     * @return The application name, or "" if no application is given
     */
    @Override
    public String getName(ApplicationInfo ai) {
        // A null application gives "" rather than null.
        if (ai == null) return "";

        String name = getNameFromDB(ai.packageName);
        // The package manager is only asked on a cache miss, and its answer is stored for later
        // calls.
        if (name == null) {
            name = lib3c_apps.getAppName(context, ai);
    
            // store to DB/memory cache
            setNameToDB(ai.packageName, name);
        }
        return name;
    }

    /**
     * Merge two comma separated tags string
     * @param tags1 A comma separated tags string
     * @param tags2 A comma separated tags string
     * @return The union of both, in a comma separated string, alphabetically sorted
     */
    public static String mergeTags(String tags1, String tags2) {
        // When only one side is non-null it is returned as is, neither deduplicated nor sorted.
        if (tags1 == null && tags2 == null) {
            return "";
        } else if (tags1 == null) {
            return tags2;
        } else if (tags2 == null) {
            return tags1;
        }

        // split() drops trailing empty strings but keeps inner ones, so "a,,b" yields an empty
        // tag.
        String [] array1 = tags1.split(",");
        String [] array2 = tags2.split(",");

        ArrayList<String> mergedTags = new ArrayList<String>();
        for (String tag2 : array2) {
            if (!mergedTags.contains(tag2)) {
                mergedTags.add(tag2);
            }
        }
        for (String tag1 : array1) {
            if (!mergedTags.contains(tag1)) {
                mergedTags.add(tag1);
            }
        }
        // Duplicates across and within both lists are removed, then the tags are sorted in String
        // order. For example, "b,a" and "c,a" give "a,b,c", and "B" sorts before "a".
        Collections.sort(mergedTags);

        StringBuilder merged = new StringBuilder();
        for (String tag : mergedTags) {
            if (merged.length() != 0) {
                merged.append(",");
            }
            merged.append(tag);
        }

        return merged.toString();
    }

    /**
     * Get the tags stored in a backup directory
     * @param dir The backup directory to read the tags from
     * @param timestamp The timestamp of the app data, to make sure tags are still up to date
     * @return The backup tags or null if not found or outdated
     */
    public String getBackupTags(ilib3c_file dir, long timestamp) {
        if (dir == null) return null;

        BufferedReader input = null;
        String tags = null;

        ilib3c_file tagsFile = lib3c_file_helper.create(dir.getPath(), "tags.txt");
        // A tags file older than timestamp counts as stale and gives null. Otherwise only its
        // first line is read.
        if (tagsFile.lastModified() < timestamp) {
            // not existing or older than timestamp, we rebuild anyway
            return null;
        }
        if (tagsFile.exists()) {
            try {
                input = new BufferedReader(new InputStreamReader(tagsFile.getInputStream()), 1024);

                tags = input.readLine();

                input.close();
            } catch (Exception e) {
                Log.w("3c.apps", "Failed to read app information from " + tagsFile.getUserPath(), e);
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return tags;
    }

    /**
     * Get the backup information for a given package name
     * @param pkg The package name to search the app from
     * @return The application name, APK path, and store package name
     */
    public String[] getBackupInfo(String pkg) {
        ilib3c_file last = appBackups.getLastBackup(pkg);
        // With no backup this returns three empty strings, so callers reading indexes 0 to 2 stay
        // in bounds and get "" rather than null.
        if (last == null) return new String[] { "", "", "" };

        return lib3c_app_backups.getBackupInfo(last.getPath());
    }

    /**
     * Get the application name for a given package name from the SQLite database cache
     * @param pkg The package name to get the name from
     * @return The application name or null if not found
     */
    private String getNameFromDB(String pkg)
    {
        synchronized (lock_object) {
            // This loads the shared names map on first use.
            getNamesFromDB();
        }
        return packageNames.get(pkg);
    }

    /**
     * From DB retrieval through single SELECT then cached in memory from now on
     */            
    private void getNamesFromDB() {
        synchronized (lock_object) {
            if (packageNames == null) {
                // Names are loaded once in a single query. After a failure an empty map is kept,
                // so the table is not queried again until the cache is dropped.
                packageNames = new HashMap<String,String>(MAX_PACKAGES);
    
                try {
                    Cursor curs = getDB().query(TABLE_NAMES, new String [] { KEY_PKG_NAME, KEY_NAME },
                            null, null, null, null, null);
                    if (curs != null) {
                        while (curs.moveToNext()) {
                            String pkgName = curs.getString(curs.getColumnIndex(KEY_PKG_NAME));
                            String appName = curs.getString(curs.getColumnIndex(KEY_NAME));
                            packageNames.put(pkgName, appName);
                        }
                        curs.close();
                    }
                } catch (Exception e) {
                    Log.e("3c.apps", "Failed to get names from DB", e);
                    // start again with an empty cache
                    packageNames = new HashMap<String,String>(MAX_PACKAGES);
                }
            }
        }
    }

    /**
     * Store the application name for a given package
     * @param pkg The package name
     * @param name The application name
     */
    public void setNameToDB(String pkg, String name) {
        synchronized (lock_object) {
            getNamesFromDB();
        }
        // in memory cache
        if (packageNames != null) {
            // An existing name is never overwritten, and no database insert is made for it either.
            if (packageNames.containsKey(pkg))
                return;
            packageNames.put(pkg, name);
        }
        
        // On DB
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_PKG_NAME, pkg);
            values.put(KEY_NAME, name);
            getDB().insert(TABLE_NAMES, null, values);
        } catch (Exception e) {
            Log.e("3c.apps", "Failed to set name to DB", e);
        }
    }

    /**
     * Get a drawable for a given package name from the SQLite database cache
     * @param pkg The package name to get the icon from
     * @return The application icon or null if not found
     */
    private BitmapDrawable getDrawableFromDB(String pkg) {
        Cursor curs = null;
        try {
            curs = getDB().query(TABLE_ICONS, new String [] { KEY_ICON },
                    KEY_PKG_NAME + " = ?", new String[] { pkg }, null, null, null);
            // Only the first row is read; the primary key allows at most one per package.
            if (curs != null && curs.moveToFirst()) {
                byte[] in = curs.getBlob(curs.getColumnIndex(KEY_ICON));
                Bitmap bmp = BitmapFactory.decodeByteArray(in, 0, in.length);
                return new BitmapDrawable(context.getResources(), bmp);
            }
        } catch (Exception e) {
            Log.e("3c.apps", "Failed loading package drawable " + pkg, e);
            return null;
        } finally {
            if (curs != null) {
                try {
                    curs.close();
                } catch (Exception ignored) {
                }
            }
        }

        return null;
    }
    
    /**
     * Set the icon for a given package name in the SQLite database cache
     * @param pkg The package name to set the icon for
     * @param drawable The drawable to set for that package name, stored at ICON_SIZE x ICON_SIZE
     */
    public void setDrawableToDB(String pkg, Drawable drawable) {
        try {
            Bitmap bmp;

            // normal bitmap drawable uses that bitmap as-is
            if (drawable instanceof BitmapDrawable) {
                // This bitmap belongs to the drawable, so it is never recycled here.
                bmp = ((BitmapDrawable)drawable).getBitmap();
            } else {
                // other than that, we recreate a new bitmap of the drawable size
                bmp = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                drawable.draw(canvas);
            }

            // need to resize?

            if (bmp != null) {
                Bitmap resized = lib3c_apps.getResizedBitmap(bmp, ICON_SIZE, ICON_SIZE);

                // conversion
                if (resized != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect.
                    resized.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] arr = baos.toByteArray();

                    // set
                    ContentValues values = new ContentValues();
                    values.put(KEY_PKG_NAME, pkg);
                    values.put(KEY_ICON, arr);
                    // replace() overwrites the row for this package, which the primary key keeps
                    // unique.
                    getDB().replace(TABLE_ICONS, null, values);

                    // there is no more use for the resized BMP here
                    if (resized != bmp) {
                        resized.recycle();
                    }
                }

                // also this one: if we've recreated a drawable, we can recycle it
                if (!(drawable instanceof BitmapDrawable)) {
                    bmp.recycle();
                }
            }
        } catch (Exception e) {
            Log.e("3c.apps", "Failed to set icon to DB for " + pkg, e);
        }
    }

    /**
     * Get a Drawable for a given file path
     *
     * @param context The application context
     * @param path    The path to load the bitmap from
     * @return The BitmapDrawable
     */
    public BitmapDrawable loadDrawable(Context context, String path) {
        ilib3c_file f = lib3c_file_create.create(path);
        // This returns null when the file is missing, cannot be read, or does not decode as a
        // bitmap.
        if (f.exists()) {
            try {
                InputStream in = f.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                if (bmp != null) {
                    return new BitmapDrawable(context.getResources(), bmp);
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Save a bitmap to an output file
     *
     * @param drawable The bitmap to get the pixel data from
     * @param path     The output file path to write the PNG data to
     * @return true if the bitmap has been written
     */
    public boolean saveDrawable(BitmapDrawable drawable, String path) {
        ilib3c_file f = lib3c_file_create.create(path);
        Bitmap bmp = drawable.getBitmap();

        OutputStream out = null;
        boolean ret = true;
        try {
            out = f.getOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e("3c.apps", "Failed to save bitmap to " + f.getUserPath(), e);
            // ret turns false only when an exception is thrown.
            ret = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return ret;
    }
}
