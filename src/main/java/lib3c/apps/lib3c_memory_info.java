/*
 * Reports device memory in kilobytes: free memory comes from the ActivityManager's
 * available-memory figure and total memory from the first line of /proc/meminfo. The constructor
 * fills both values, while later calls to updateMemoryInfo refresh only the free value.
 */
package lib3c.apps;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

public class lib3c_memory_info {
    private final ActivityManager activityManager;
    private final ActivityManager.MemoryInfo memoryInfo;
    public long free_kb;
    public long total_kb;

    public lib3c_memory_info(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();

        updateMemoryInfo();
        updateTotalMemoryInfo();
    }

    public int getPercentFree() {
        if (total_kb == 0) {
            return 0;
        }
        // Integer division truncates, so 512000 free of 2048000 total gives 25.
        return (int) (free_kb * 100 / total_kb);
    }

    public int getFreeMb() {
        return (int) (free_kb / 1024);
    }

    public void updateMemoryInfo() {
        activityManager.getMemoryInfo(memoryInfo);

        free_kb = memoryInfo.availMem / 1024;
    }

    private void updateTotalMemoryInfo() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 100);
            // Takes the second field of the first line split on spaces, so "MemTotal:   2048000
            // kB" gives 2048000.
            total_kb = Long.parseLong(reader.readLine().split(" +")[1]);
            Log.d("3c.apps", "Total memory: " + total_kb);
        } catch (Throwable e) {
            Log.e("3c.apps", "Error getting memory information:" + e.getMessage());
            // On any failure, a total of 1 and a free value of 0 make getPercentFree return 0.
            total_kb = 1;
            free_kb = 0;
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception ignored) {}
            }
        }
    }
}
