/*
 * Finds, orders and describes app backups kept under the backup locations given by lib3c_settings.
 * Each location holds one folder per app source, and each app folder holds backup folders whose
 * names contain an underscore, with the part before it used for ordering. updateCacheContent lists
 * the folders of every location once per instance; getAvailableBackups and fillInSizes check that
 * list before reading a folder, and getLastBackup and the background lookup build on
 * getAvailableBackups. getBackupInfo reads the info.txt inside a single backup folder.
 */
package lib3c.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;
import lib3c.files.lib3c_file_helper;
import lib3c.files.lib3c_files;
import lib3c.lib3c_2;
import lib3c.lib3c_callback_data;
import lib3c.lib3c_strings;
import lib3c.os.lib3c_task;
import lib3c.settings.lib3c_settings;

public class lib3c_app_backups {

    /**
     * Folders found directly under the backup locations; filled once by updateCacheContent and
     * never cleared, so folders created later are not seen by this instance.
     */
    private final ArrayList<ilib3c_file> cachedBackupContent = new ArrayList<>();

    /**
     * Reads the backup ID preference, falling back to "anonymous" when unset.
     */
    public static String getBackupID(Context context) {
        SharedPreferences pm = lib3c_settings.getSharedPrefs();
        return pm.getString(context.getString(R.string.PREFSKEY_BACKUP_ID), "anonymous");
    }

    /**
     * The first entry of the sorted list is the one with the highest numeric prefix; null when
     * there is none.
     */
    public ilib3c_file getLastBackup(String appSource) {
        ilib3c_file[] files = getAvailableBackups(appSource);
        if (files != null && files.length > 0) return files[0];
        return null;
    }

    /**
     * Runs the permissive lookup on a background task with a fresh instance, so the cache is built
     * anew, then calls cb with true only when at least one backup was found, passing the array as
     * well.
     */
    public static void getAllAvailableBackups(final String appSource, final lib3c_callback_data cb) {
        new lib3c_task<Void, Void, Void>() {
            ilib3c_file[] backups;

            @Override
            protected Void doInBackground(Void... params) {
                backups = new lib3c_app_backups().getAvailableBackups(appSource, true);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                cb.callBack(!(backups == null || backups.length == 0), backups);
            }
        }.execute();
    }

    /**
     * Returns {version, versionCode, permissions} from the first, second and fourth lines of
     * info.txt, skipping the third; entries are null when the file is missing or shorter, and
     * values read before a failure are kept.
     */
    public static String[] getBackupInfo(String backup_path) {
        BufferedReader infoReader = null;

        ilib3c_file infoFile = lib3c_file_helper.create(backup_path, "info.txt");
        Log.v("3c.apps", "Testing file " + infoFile.getUserPath());
        String backup_version = null;
        String backup_versionCode = null;
        String backup_permissions = null;

        if (infoFile.exists()) {
            Log.v("3c.apps", "About to read from file " + infoFile.getUserPath());
            try {
                infoReader = new BufferedReader(new InputStreamReader(infoFile.getInputStream()), 1024);
                backup_version = infoReader.readLine();
                backup_versionCode = infoReader.readLine();
                infoReader.readLine(); // unused
                backup_permissions = infoReader.readLine();
                infoReader.close();
            } catch (Exception e) {
                Log.w("3c.apps", "Failed to read app information from " + infoFile.getUserPath(), e);
                if (infoReader != null) {
                    try {
                        infoReader.close();
                    } catch (IOException e2) {
                        // ignore
                    }
                }
            }
        }
        Log.d("3c.apps", "Backup info.txt " + backup_version + "/" + backup_versionCode + " from " + backup_path);
        return new String[]{backup_version, backup_versionCode, backup_permissions};
    }

    /**
     * Returns the newest modification time of the app's folder across all backup locations, or 0
     * when none exists; a missing local folder is retried at the path mapFileToPath gives for it.
     */
    public long getLastMod(String appSource) {
        long lastMod = 0;
        for (String backupRoot : lib3c_settings.getBackupsLocations()) {
            ilib3c_file sourceDir = lib3c_file_helper.create(backupRoot, appSource);
            if (sourceDir.isLocal() && !sourceDir.exists()) {
                sourceDir = lib3c_file_create.create(lib3c_files.mapFileToPath(lib3c_2.getAppContext(), sourceDir.getPath()));
            }
            if (sourceDir.exists()) {
                if (lastMod < sourceDir.lastModified())
                    lastMod = sourceDir.lastModified();
            }
        }
        Log.e("3c.lib", "Got last modified for app " + appSource + " = " + lastMod);
        return lastMod;
    }

    public ilib3c_file[] getAvailableBackups(String appSource) {
        return getAvailableBackups(appSource, false);
    }

    /**
     * Synchronized so concurrent callers do not fill the shared list twice; it scans only while
     * the list is empty, so a scan that finds no folders is repeated on the next call.
     */
    private synchronized void updateCacheContent(String[] backupRoots) {
        if (cachedBackupContent.size() == 0) {
            for (String backupRoot : backupRoots) {
                final ilib3c_file backupDir = lib3c_file_create.create(backupRoot);

                final ilib3c_file[] files = backupDir.listFiles();
                if (files != null) {
                    for (final ilib3c_file file : files) {
                        if (file.isDirectory()) cachedBackupContent.add(file);
                    }
                }
            }
            // We now have a cache of folders in backupLocations
            Log.d("3c.apps", "Gathered " + cachedBackupContent.size() + " cached folder in backup locations");
        }
    }
    
    /**
     * Collects backup folders of appSource across all locations, newest first. Only directories
     * whose name contains an underscore count, except extra_data. Without permissive, a name
     * already found in an earlier location is skipped, so the first location wins; with permissive
     * every copy is returned.
     */
    public ilib3c_file[] getAvailableBackups(String appSource, boolean permissive) {
        ArrayList<ilib3c_file> backupsList = new ArrayList<>();
        String[] backupRoots = lib3c_settings.getBackupsLocations();
        updateCacheContent(backupRoots);
        for (String backupRoot : backupRoots) {
            final ilib3c_file backupDir = lib3c_file_helper.create(backupRoot, appSource);
            
            // Avoid looking for backup in non existing directories
            if (cachedBackupContent.contains(backupDir)) {
                final ilib3c_file[] files = backupDir.listFiles();

                if (files != null) {
                    for (final ilib3c_file file : files) {
                        String fileName = file.getName();

                        if (file.isDirectory() && (fileName.indexOf('_') != -1) && !fileName.equals("extra_data")) {
                            boolean alreadyListed = false;
                            if (!permissive) {
                                // Skip backups with a name already found in another location
                                for (ilib3c_file appBackup : backupsList) {
                                    String name = appBackup.getName();
                                    if (name.equals(fileName)) {
                                        alreadyListed = true;
                                        break;
                                    }
                                }
                            }
                            // Add only backups not yet listed
                            if (!alreadyListed) {
                                backupsList.add(file);
                            }
                        }
                    }
                }
            }
        }
        
        // Sort descending based on backup name
        Collections.sort(backupsList, (b1,b2) -> {
            final int i1 = b1.getName().indexOf('_');
            final int i2 = b2.getName().indexOf('_');

            // Compare numeric prefixes first
            if (i1 != -1 && i2 != -1) {
                try {
                    int version1 = Integer.parseInt(b1.getName().substring(0, i1));
                    int version2 = Integer.parseInt(b2.getName().substring(0, i2));

                    return version2-version1;
                } catch (Exception e) {
                    Log.w("3c.apps", "Failed to compare backups " + b1.getName() + " vs " +  b2.getName());
                }
            }

            // Fall back to reverse string order
            return lib3c_strings.stringComparator.compare(b2.getName(), b1.getName());
        });
        return backupsList.toArray(new ilib3c_file[0]);
    }

    /**
     * Sets bi.size to the app's folder sizes summed across locations in KiB, each divided by 1024
     * before adding, so a 1500-byte folder adds 1; bi.last_mod becomes the newest folder time, or
     * 0 when no cached folder matches.
     */
    public void fillInSizes(lib3c_backup_info bi, String appSource) {
        String[] backupRoots = lib3c_settings.getBackupsLocations();
        updateCacheContent(backupRoots);
        bi.size = 0L;
        bi.last_mod = 0L;
        for (String backupRoot : backupRoots) {
            ilib3c_file sourceDir = lib3c_file_helper.create(backupRoot, appSource);
            if (cachedBackupContent.contains(sourceDir)) {
                bi.size += lib3c_files.getTotalSize(sourceDir, null) / 1024;
                long lastMod = sourceDir.lastModified();
                if (bi.last_mod < lastMod) bi.last_mod = lastMod;
            }
        }
    }

    /**
     * Builds display names by dropping everything up to the first underscore, so "12_nightly"
     * becomes "nightly"; a name without an underscore stays null. Returns null for a null array.
     */
    public String[] getFriendlyAvailableBackup(ilib3c_file[] backups) {
        if (backups != null) {
            int backupsNum = backups.length;
            String[] friendlyBackupsNames = new String[backupsNum];
            for (int z = 0; z < backupsNum; z++) {
                int index = backups[z].getName().indexOf('_');
                if (index != -1) {
                    friendlyBackupsNames[z] = backups[z].getName().substring(index + 1);
                }
            }
            
            // Check for duplicate names
            String backupRoots[] = lib3c_settings.getBackupsLocations();
            // Each entry is paired with the first later entry of the same label; the entry whose
            // path starts with the first backup location gets " (1)" and its partner " (2)",
            // otherwise the later entry gets " (1)" and the earlier one " (2)".
            for (int i = 0; i < backupsNum; ) {
                int j = i+1;
                for (; j < backupsNum; j++) {
                    if (!friendlyBackupsNames[i].equals(friendlyBackupsNames[j])) continue;
                    if (backups[i].getPath().startsWith(backupRoots[0])) {
                        friendlyBackupsNames[i] += " (1)";
                        friendlyBackupsNames[j] += " (2)";
                    } else {
                        friendlyBackupsNames[j] += " (1)";
                        friendlyBackupsNames[i] += " (2)";
                    }
                    break;
                }
                i++;
            }
         
            return friendlyBackupsNames;
        } 
        return null;
    }
}
