package lib3c.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import lib3c.files.utils.lib3c_mount_info;

/**
 * A class to manage storage listing and computing
 */
public class lib3c_storage_info
{
    /**
     * Sizes below (internal, sd, esd) are held in kB: the StatFs byte counts are divided by 1024
     * when computed.
     */
    public long internal_free;
    public long internal_total;
    private long total_size;
    private long total_occupied;
    private lib3c_mount_info mountDetails = null;
    private boolean has_external_sd = false;
    public String external_sd_path = null;
    public long esd_free;
    public long esd_total;
    public long sd_free;
    public long sd_total;
    public String[] folder_list;
    public String[] folder_path_list;
    public Long[] folder_usage;
    private final Object lock = new Object();
    public String current_path;
    private HashMap<String, Long> directoryList;
    private Process browser_process;
    private ProgressDialog mProgressDialog = null;
    /**
     * Static, so cancelling any instance stops the analysis of every instance, and constructing
     * any instance clears it again.
     */
    public static boolean cancel = false;
    /**
     * Static and guarded by lock: at most one directory analysis runs at a time across all
     * instances.
     */
    public static boolean running = false;
    private final Context mContext;

    /**
     * Constructor
     * @param context the app context
     */
    public lib3c_storage_info(Context context)
    {
        this(context, null);
    }

    /**
     * Clone constructor
     * @param context the app context
     * @param clone the storage info to clone
     */
    public lib3c_storage_info(Context context, lib3c_storage_info clone)
    {
        // Get our context
        mContext = context.getApplicationContext();

        // reset
        cancel = false;

        // Copies references, not contents: the clone shares the same directoryList map, mount
        // details and progress dialog as the original, so cached folder sizes stay shared.
        if (clone != null) {
            internal_free = clone.internal_free;
            internal_total = clone.internal_total;
            external_sd_path = clone.external_sd_path;
            has_external_sd = clone.has_external_sd;
            esd_free = clone.esd_free;
            esd_total = clone.esd_total;
            sd_free = clone.sd_free;
            sd_total = clone.sd_total;
            mountDetails = clone.mountDetails;
            directoryList = clone.directoryList;
            mProgressDialog = clone.mProgressDialog;
            current_path = clone.current_path;
        } else {
            directoryList = new HashMap<>();

            // Default path
            File externalDirectory = lib3c_mount_info.getExternalStorageDirectory(context);
            // Falls back to a fixed path when no primary external storage directory can be
            // resolved, so current_path is never null after construction.
            if (externalDirectory != null)
                current_path = externalDirectory.getPath();
            else
                current_path = "/sdcard";
        }
    }

    public void forceRefresh(boolean reset_free) {
        Log.v("3c.files", "Updating view now (forced) !");

        // reset
        directoryList = new HashMap<>();
        folder_list = null;
        // Dropping the free values makes the next analysis report zero occupied space until the SD
        // info is read again.
        if (reset_free) {
            sd_free = 0;
            esd_free = 0;
        }
    }

    /*
     * Release folder data and stop listening for SD mounts
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        folder_list = null;
        folder_path_list = null;
        folder_usage = null;
        // Stops the mount listener so it does not outlive this object; later calls recreate
        // mountDetails lazily.
        if (mountDetails != null) {
            mountDetails.unlistenSDMount(mContext);
            mountDetails = null;
        }
    }

    /**
     * Listen for SD mounts
     * @param callback the callback to call when mounting SD cards
     */
    public void listenSDMount(lib3c_mount_info.at_mount_callback callback) {
        if (mountDetails == null) {
            mountDetails = new lib3c_mount_info(mContext);
        }
        mountDetails.listenSDMount(mContext, callback);
    }

    /**
     * Update information about SD card
     */
    public void updateSDInfo() {
        try {
            File externalDirectory = lib3c_mount_info.getExternalStorageDirectory(mContext);
            // A null directory here would throw NullPointerException, which is not caught; only
            // IllegalArgumentException from StatFs is handled, leaving the previous values in
            // place.
            StatFs externalStat = new StatFs(externalDirectory.getPath());
            long sdBlockSize = externalStat.getBlockSizeLong();
            long sdTotalBlocks = externalStat.getBlockCountLong();
            long sdAvailBlocks = externalStat.getAvailableBlocksLong();
            // Product is taken in bytes before dividing, e.g. 1,000,000 blocks of 4096 bytes gives
            // 4,000,000 kB.
            sd_total = (sdTotalBlocks * sdBlockSize) / 1024;
            sd_free = (sdAvailBlocks * sdBlockSize) / 1024;
            Log.d("3c.files", "Got space on SD card : " + externalDirectory.getPath() + " : " + sd_total + " / " + sd_free);
        } catch (IllegalArgumentException e) {
            Log.e("3c.files", "Failed to get free space on SD card", e);
        }
    }

    /**
     * Update information about external SD card
     * @param path path
     */
    private void updateESDInfo(String path) {
        try {
            StatFs externalStat = new StatFs(path);
            long esdBlockSize = externalStat.getBlockSizeLong();
            long esdTotalBlocks = externalStat.getBlockCountLong();
            long esdAvailBlocks = externalStat.getAvailableBlocksLong();
            esd_total = (esdTotalBlocks * esdBlockSize) / 1024;
            esd_free = (esdAvailBlocks * esdBlockSize) / 1024;
            Log.d("3c.files", "Got space on eSD card : " + path + " : " + esd_total + " / " + esd_free + " (" + this + ")");
        } catch (IllegalArgumentException e) {
            Log.e("3c.files", "Failed to get free space on " + path, e);
        }
    }

    /**
     * Get all SD card paths
     * @return string array of paths
     */
    public String[] getSDPaths() {
        if (mountDetails == null) {
            mountDetails = new lib3c_mount_info(mContext);
        }
        return mountDetails.getSDMountPoints();
    }

    /**
     * Detect whether the current path is one of the SD card mount points
     * @return true if current path is an SD card mount point
     */
    public boolean isAnyRoot() {
        if (mountDetails == null) {
            mountDetails = new lib3c_mount_info(mContext);
        }
        String[] paths = mountDetails.getSDMountPoints();
        // Exact string match only: a subfolder of a mount point or a path with a trailing slash
        // does not count as a root.
        for (String path : paths) {
            if (path.equals(current_path)) return true;
        }
        return false;
    }

    /**
     * Search for first external storage path
     */
    public void updateExternalInfo() {
        updateExternalInfo(false);
    }

    /**
     * Search for first external storage path
     * @param reset should we reset the cached path value first?
     */
    public void updateExternalInfo(boolean reset) {
        if (reset) {
            external_sd_path = null;
            has_external_sd = false;
        }

        // The detected path is cached; pass reset to search the mount points again.
        if (external_sd_path == null) {
            if (mountDetails == null) {
                mountDetails = new lib3c_mount_info(mContext);
            }
            String[] paths = mountDetails.getSDMountPoints();
            // With only one mount point there is nothing beyond the primary storage, so no
            // external card is recorded.
            if (paths != null && paths.length > 1) {
                String sd = lib3c_mount_info.getExternalStorageDirectory(mContext).getPath();
                for (String path : paths) {
                    // skip the primary storage, also when seen as /0 instead of /legacy
                    if (path.equals(sd) || path.equals(sd.replace("/legacy", "/0")))
                        continue;
                    has_external_sd = true;
                    external_sd_path = path;
                    break;
                }

            }
        }

        // Refreshes free space even when the path came from the cache; nothing happens when no
        // external card was found.
        updateExternalInfo(external_sd_path);
    }

    /**
     * Update free space on an external storage path
     * @param path a path found previously using updateExternalInfo()
     */
    public void updateExternalInfo(String path) {
        if (path != null) {
            // update stats on SD card
            updateESDInfo(path);
        }
    }

    /**
     * Update information about internal card
     */
    public void updateInternalInfo() {
        try {
            File internalDirectory = Environment.getDataDirectory();
            StatFs internalStat = new StatFs(internalDirectory.getPath());
            @SuppressWarnings("deprecation")
            long blockSize = internalStat.getBlockSize();
            @SuppressWarnings("deprecation")
            long totalBlocks = internalStat.getBlockCount();
            @SuppressWarnings("deprecation")
            long availBlocks = internalStat.getAvailableBlocks();
            // Computed in kB like the SD values, e.g. 2,000,000 blocks of 4096 bytes gives
            // 8,000,000 kB.
            internal_total = totalBlocks * blockSize / 1024;
            internal_free = availBlocks * blockSize / 1024;
        }
        catch (IllegalArgumentException e) {
            Log.e("3c.files", "Failed to get internal free space");
        }
    }

    /**
     * @return internal percent free
     */
    public int getInternalPercentFree() {
        // Integer division truncates, e.g. 999 kB free of 1000 gives 99; a zero total yields 0
        // instead of dividing by zero.
        if (internal_total != 0)
            return (int)(internal_free*100/internal_total);
        return 0;
    }

    /**
     * @return sd percent free
     */
    public int getSDPercentFree() {
        if (sd_total != 0)
            return (int)(sd_free*100/sd_total);
        return 0;
    }

    /**
     * @return external sd percent free
     */
    public int getESDPercentFree() {
        if (esd_total != 0)
            return (int)(esd_free*100/esd_total);
        return 0;
    }

    /**
     * Detect external SD
     * @return flag set to true if we have external SDs (as detected by last detection)
     */
    public boolean hasExternalSD()
    {
        return has_external_sd;
    }

    /**
     * If current path is not the primary external storage directory
     * @return true if so
     */
    public boolean isExternal() {
        return current_path != null && !current_path.equals(lib3c_mount_info.getExternalStorageDirectory(mContext).getPath());
    }

    /**
     * Cancel on-going analysis
     */
    public void cancel() {
        cancel = true;
        // Clearing the cache forces a full rescan on the next analysis.
        directoryList.clear();

        synchronized (lock) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Analyze usage of a directory given as a path
     * @param context our context
     * @param path a path to browse, or null for default
     * @param progress handler to install progress from
     */
    public void updateSDFullFromPath(final Context context, final String path, Handler progress)
    {
        if (path == null)
            updateSDFull(context, null, progress);
        else
            updateSDFull(context, new File(path), progress);
    }

    /**
     * Update the internal remembered usage information of this directory
     * @param context our context
     * @param path a path to browse, or null for default
     * @param progress handler to install progress from
     */
    private void updateSDFull(final Context context, File path, Handler progress)
    {
        // Do not run ever more than once at a time
        synchronized (lock) {
            if (cancel)
                return;
            // A second caller only records its path and blocks until the running analysis ends; it
            // does not analyze itself, so its result comes from the shared fields.
            if (running) {
                // Remember current path
                if (path == null)
                    current_path = lib3c_mount_info.getExternalStorageDirectory(mContext).getAbsolutePath();
                else
                    current_path = path.getAbsolutePath();

                // wait until other thread finished
                while (running) {
                    try {
                        // Timed wait because nothing calls notify on lock; the loop rechecks
                        // running every 500 ms.
                        lock.wait(500);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                // Returns early, leaving folder_list as built by the other run.
                return;
            }
            // Set inside the lock so the check-and-set is atomic; every path out of this method
            // below must clear it.
            running = true;
        }

        try {
        // Update SD first
        updateSDInfo();

        final ilib3c_file dir;

        if (path == null) {
            dir = lib3c_file_create.create(lib3c_mount_info.getExternalStorageDirectory(mContext).getPath());

            // Obtain a mount save base directory and fill in matching data
            if (mountDetails == null)
                mountDetails = new lib3c_mount_info(mContext);

            // Verify external storage still OK
            updateExternalInfo();
        }
        else {
            dir = lib3c_file_create.create(path.getPath());

            // Obtain a mount save base directory and fill in matching data
            if (mountDetails == null)
                mountDetails = new lib3c_mount_info(mContext);
        }

        // Remember current path
        current_path = dir.getAbsolutePath();

        // See if we already have stats for it
        if (!directoryList.containsKey(current_path)) {
            // Compute space occupied on the storage holding this path
            boolean onExternalSD = external_sd_path != null && current_path.startsWith(external_sd_path);
            // Used and total both in kB, matching total_size, e.g. 32,000,000 total minus
            // 12,000,000 free gives 20,000,000 kB occupied.
            total_occupied = (onExternalSD ? this.esd_total : this.sd_total) -
                    (onExternalSD ? this.esd_free : this.sd_free);
            total_size = 0;

            // Shoot and forget a new progress dialog
            final boolean[] dialogFailed = {false};
            if (progress != null)
            progress.post(() -> {
                // Posted to the handler's thread so the dialog is built there, while this method
                // keeps running on the caller's thread.
                synchronized (lock) {
                    if (cancel) return;
                    try {
                        mProgressDialog = new ProgressDialog(context);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mProgressDialog.setTitle(context.getString(R.string.text_analyzing_content));
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.setIcon(R.drawable.details);
                        mProgressDialog.setMessage(context.getString(R.string.text_analyzing_prepare));
                        mProgressDialog.setProgress(0);
                        mProgressDialog.setMax(100);
                        mProgressDialog.show();

                        // Allow two-line messages
                        TextView message = mProgressDialog.findViewById(android.R.id.message);
                        if (message != null) {
                            message.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            message.setLines(2);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w("3c.files", "Failed to open SD analysis progress dialog", e);
                        dialogFailed[0] = true;
                    }
                }
            });

            // Wait until dialog show
            if (progress != null) {
                synchronized (lock) {
                    try {
                        // Blocks until the posted dialog is showing, creating it fails, or the
                        // analysis is cancelled.
                        while (!cancel && !dialogFailed[0] && !(mProgressDialog != null && mProgressDialog.isShowing())) {
                            lock.wait(100);
                        }
                    } catch (InterruptedException e) {
                        Log.v("3c.files", "oops interrupted!");
                    }
                }
            }

            // Compute directory sizes
            getDirectorySize(dir, progress);

            // Force dismiss progress dialog if still around!
            if (progress != null) {
                synchronized (lock) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        // Dismissal is posted back to the handler's thread, and the lambda
                        // rechecks for null since cancel() may have cleared the dialog first.
                        progress.post(() -> {
                            synchronized (lock) {
                                if (mProgressDialog != null) {
                                    Log.v("3c.files", "Dismissing dialog");
                                    try {
                                        mProgressDialog.dismiss();
                                    } catch (Exception e) {
                                        // ignore, dialog probably not around anymore
                                    }
                                    mProgressDialog = null;
                                }
                            }
                        });
                    }
                }
            }

            // Stop possible related process
            synchronized (lock) {
                if (browser_process != null) {
                    browser_process.destroy();
                    browser_process = null;
                }
            }
        }

        // Check cancel flag
        synchronized (lock) {
            // Leaves on cancel; the finally below clears running so later analyses are not blocked.
            if (cancel) {
                return;
            }
        }

        // Make list of sizes
        int k = directoryList.size();
        List<String> subnames = new ArrayList<>(k);
        List<String> subpaths = new ArrayList<>(k);
        List<Long> subsize = new ArrayList<>(k);
        // Document provider paths use a different prefix, so children are matched against both
        // forms.
        String docpath = new lib3c_document(lib3c_file_create.create(current_path)).getPath();
        Log.d("3c.files", "Total directories analyzed: " + k + " vs " + directoryList.keySet().size());
        for (String pathname : directoryList.keySet()) {
            Long usageL = directoryList.get(pathname);
            if (usageL == null) continue;
            long usage = usageL;
            boolean shown = false;

            // Verify if path contains current directory
            String relname = null;
            if (pathname.startsWith(current_path) && pathname.length() > current_path.length()) {
                // Skips the separator after current_path; the document path branch below keeps no
                // such offset.
                relname = pathname.substring(current_path.length() + 1);
            }
            else if (pathname.startsWith(docpath) && pathname.length() > docpath.length()) {
                // for document provider paths
                relname = pathname.substring(docpath.length());
            }
            if (relname != null) {
                String [] parts = relname.split("/");

                // Only direct children are listed; deeper entries only count inside their parent's
                // total.
                if (parts.length == 1) {
                    // Only a direct subdir will be shown as a folder, sorted by decreasing usage
                    if (external_sd_path == null || current_path.equals(external_sd_path) || !pathname.equals(external_sd_path)) {
                        int l = subnames.size();
                        for (int i = 0; i < l; i++) {
                            // Insertion sort into decreasing usage; equal sizes keep map iteration
                            // order, and the smallest so far go to the end.
                            if (usage > subsize.get(i)) {
                                subnames.add(i, relname);
                                subsize.add(i, usage);
                                subpaths.add(i, pathname);
                                shown = true;
                                break;
                            }
                        }

                        if (!shown) {
                            subnames.add(relname);
                            subsize.add(usage);
                            subpaths.add(pathname);
                        }
                    }
                }
            }
        }

        // copy sorted results into arrays
        int l = subnames.size();
        // Three parallel arrays sharing one index: name, size in bytes, and full path.
        folder_list = new String[l];
        folder_usage = new Long[l];
        folder_path_list = new String[l];
        for (int i = 0; i < l; i++) {
            folder_list[i] = subnames.get(i);
            folder_usage[i] = subsize.get(i);
            folder_path_list[i] = subpaths.get(i);
        }

        Log.d("3c.files", "Final folders: " + l + " vs " + folder_list.length + " ( " + this + " )");

        } finally {
            // Done executing
            synchronized (lock) {
                running = false;
            }
        }
    }

    /**
     * Compute number of visible subfolders in a folder.
     * @param dir a directory
     * @return count of subfolders
     */
    public int getSubFoldersCount(String dir) {
        int k = 0;
        for (String pathname : directoryList.keySet()) {
            // Verify if path contains current directory
            if (pathname.startsWith(dir) && pathname.length() > dir.length()) {
                k++;
            }
        }
        return k;
    }

    /**
     * Get the folder we are viewing, and return directory information. Sizes stored in bytes
     * @param dir the directory to process
     * @param progress the progress handler to report to, or null
     */
    @SuppressWarnings("null")
    private void getDirectorySize(ilib3c_file dir, Handler progress) {
        // List to actually walk over and remember sizes
        List<ilib3c_file>  dirs = new LinkedList<>();
        List<Long>      dsize = new LinkedList<>();

        // Files
        List<Integer>  dira = new LinkedList<>();
        List<Integer>  dirb = new LinkedList<>();
        List<Integer>  filea = new LinkedList<>();
        List<Integer>  fileb = new LinkedList<>();
        List<Long> fsize = new LinkedList<>();

        // Init
        dirs.add(dir);
        dsize.add((long)0);
        Log.d("3c.files", "Parsing " + dir.getAbsolutePath());

        // Walk over each file/folder in list, could grow during walking!
        for (int i = 0; i < dirs.size(); i++) {
            // Get files and folders in this folder
            ilib3c_file parent = dirs.get(i);

            // report progress
            if (progress != null && !cancel) {
                // total_size is in kB while files are added and total_occupied is in kB, so this
                // is a percentage, e.g. 5,000 of 20,000 gives 25; -1 means unknown.
                final int percent = (total_occupied != 0 ? (int) (total_size * 100 / total_occupied) : -1);
                final String message = parent.getAbsolutePath().substring(current_path.length());

                // Update the progress dialog
                progress.post(() -> {
                    synchronized (lock) {
                        if (mProgressDialog != null && !cancel && mProgressDialog.isShowing()) {
                            // Update the message
                            mProgressDialog.setMessage(message);
                            if (percent != -1) mProgressDialog.setProgress(percent);
                        }
                    }
                });
            }

            // Get files
            ilib3c_file[] files = parent.listFiles();
            // Bounds taken before and after listing give the half-open range of children added for
            // this folder.
            dirb.add(dirs.size());
            fileb.add(fsize.size());
            if (files != null) {
                for (ilib3c_file f : files) {
                    /* Directories are queued to be walked and totalled later on,
                     * files are recorded with their size right away.
                     */
                    if (f.isDirectory()) {
                        // Only the top level is checked for other mounts, so another storage under
                        // the root is not counted in its size.
                        if (i == 0) {
                            // search for eSD (external location), other than our current_path
                            String folder = f.getAbsolutePath();
                            if (mountDetails.contains(folder) && !current_path.equals(folder)) {
                                // only remember the first one found
                                if (!has_external_sd) {
                                    has_external_sd = true;
                                    external_sd_path = folder;
                                }
                                continue;
                            }
                        }

                        // Add the directory to walk
                        try {
                            // verify this is not some symlinked path
                            if (f.getCanonicalFile().equals(f)) {
                                dirs.add(f);
                                // Each folder starts at 4096 bytes; total_size adds 4 because it
                                // counts in kB.
                                dsize.add(4096L);      // default dir size of 4kB
                                total_size += 4;
                            }
                        } catch (Exception ignore) {}
                    }
                    else {
                        // Add the file to the file list
                        long len = f.length();
                        fsize.add(len);
                        total_size += (len / 1024);

                        // report progress
                        if (progress != null && !cancel) {
                            final int percent = (total_occupied != 0 ? (int) (total_size * 100 / total_occupied) : -1);
                            final String message = f.getAbsolutePath().substring(current_path.length());

                            // Update the progress dialog
                            progress.post(() -> {
                                synchronized (lock) {
                                    try {
                                        if (mProgressDialog != null && !cancel && mProgressDialog.isShowing()) {
                                            // Update the message
                                            mProgressDialog.setMessage(message);
                                            if (percent != -1) mProgressDialog.setProgress(percent);
                                        }
                                    } catch (Throwable e) {
                                        // ignore
                                    }
                                }
                            });
                        }
                    }
                }
            }
            dira.add(dirs.size());
            filea.add(fsize.size());
        }

        // list actual size
        Log.d("3c.files", "Total directories to parse: " + dirs.size());

        // Walk backwards to be able to total subdirectories/files
        for (int i = dirs.size() - 1; i >= 0; i--) {
            dir = dirs.get(i);

            // Size of files in this dir
            int fa = filea.get(i);
            int fb = fileb.get(i);
            if (fa != fb) {
                long s = 0;
                for (int j = fb; j < fa; j++) {
                    s += fsize.get(j);
                }
                dsize.set(i, dsize.get(i) + s);
            }

            // Add size of dirs in this dir
            fa = dira.get(i);
            fb = dirb.get(i);
            if (fa != fb) {
                long s = 0;
                for (int j = fb; j < fa; j++) {
                    s += dsize.get(j);
                }
                dsize.set(i, dsize.get(i) + s);
            }

            // Add it to the list
            directoryList.put(dir.getAbsolutePath(), dsize.get(i));
        }

        // All done!
        Log.d("3c.files", "Total directories parsed: " + dirs.size());
        Log.d("3c.files", "Total directories added: " + this.directoryList.size());
    }
}
