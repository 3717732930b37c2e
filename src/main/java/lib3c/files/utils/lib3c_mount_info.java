package lib3c.files.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import lib3c.files.lib3c_file_create;
import lib3c.files.lib3c_file_permissions;
import lib3c.files.lib3c_file_readers;
import lib3c.files.lib3c_files;
import lib3c.lib3c_2;
import lib3c.lib3c_strings;
import lib3c.shell.lib3c_shell_runner;

/**
 * Tracks mount points, device names and filesystem types from /proc/mounts, plus the list of SD
 * storage roots. The four lists are only filled lazily: the constructor fills the SD roots, and
 * the mount tables are read on first use.
 */
public class lib3c_mount_info {
	
	public interface at_mount_callback {
		void callBack(boolean mount, lib3c_mount_info info);
	}

	// Application context
	private final Context context;
	// Android external SD dir
	private static File externalStorageDirectory = null;
	// mount points, devs, types, and sd points
	private final ArrayList<String> mount_points;
	private final ArrayList<String> sd_mount_points;
	private final ArrayList<String> mount_types;
	private final ArrayList<String> mount_devs;
	// init.rc SD mappings
	private String[] init_sdcard;
	// External SD card has a .android_secure subfolder ?
	public boolean have_secure_sd = false;
	// Mount point receiver
	private MountReceiver mount_receiver;
	// Cached sys devs
	private static String[] sd_dev_points = null;
	
	/**
	 * Receiver updating SD mount points on MEDIA_(UN)MOUNTED events
	 */
	static private class MountReceiver extends BroadcastReceiver {
		/**
		 * The info object is held weakly so a registered receiver does not keep it alive; once it
		 * is collected, events are ignored and the callback is not invoked.
		 */
		public MountReceiver(lib3c_mount_info info, at_mount_callback callback) {
			infoRef = new WeakReference<>(info);
			cb = callback;
		}
		
		WeakReference<lib3c_mount_info> infoRef;
		at_mount_callback cb;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("3c.files", "Received MEDIA_(UN)MOUNTED event!");
			// get mount info
			lib3c_mount_info info = infoRef.get();
			if (info != null) {
				Log.v("3c.files", "Reinitializing SDs!");
				// SD card removal drops its mount point
				if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction()) && intent.getData() != null) {
					Log.v("3c.files", "Removing SD :" + intent.getData().getPath());
					// Removes by path string, so it only drops an entry whose text matches the
					// intent data path exactly; otherwise the list is left unchanged.
					info.sd_mount_points.remove(intent.getData().getPath());
				} else {
					// re-init SD mount points
					info.initialize(context, false);
				}

				// callback
				if (cb != null)
					cb.callBack(true, info);
			}
		}
	}

	public lib3c_mount_info(Context ctx) {
		mount_points = new ArrayList<>();
		sd_mount_points = new ArrayList<>();
		mount_types = new ArrayList<>();
		mount_devs = new ArrayList<>();
		context = ctx.getApplicationContext();
		initialize(context, false);
	}

	public String[] getMountPoints() {
		if (mount_points.size() == 0)
			initialize(context, true);
		return mount_points.toArray(new String[0]);
	}

	public String[] getMountDevs() {
		if (mount_devs.size() == 0)
			initialize(context, true);
		return mount_devs.toArray(new String[0]);
	}

	public String[] getMountTypes() {
		if (mount_types.size() == 0)
			initialize(context, true);
		return mount_types.toArray(new String[0]);
	}

	public String[] getSDMountPoints() {
		return sd_mount_points.toArray(new String[0]);
	}

	public boolean contains(String path) {
		if (mount_points.size() == 0)
			initialize(context, true);
		return mount_points.contains(path);
	}

	/**
	 * With init false only the SD roots are rebuilt; with init true only the mount point, type and
	 * device lists are rebuilt. Both paths end with the external files dirs fallback when no SD
	 * root is known.
	 */
	private void initialize(Context ctx, boolean init) {
		int i;
		if (!init) {
			sd_mount_points.clear();
			String[] file_list = lib3c_files.getStoragePathList(ctx);
			sd_mount_points.addAll(Arrays.asList(file_list));
		} else {
			mount_types.clear();
			mount_devs.clear();
			mount_points.clear();
			
			// First read using cat as non root usually works
			ArrayList<String> mounts = lib3c_2.cat(false, "/proc/mounts");
			if (mounts == null && lib3c_2.root_available)
				mounts = lib3c_2.cat(true, "/proc/mounts");
			if (mounts == null) {
				// If this fails try via mount command
				lib3c_shell_runner runner = new lib3c_shell_runner("mount", false);
				// Reached when both cat attempts return null; the code goes on to use this output,
				// so the runner is expected to return a list here.
				mounts = runner.run().getOutput();
			}

			// Read mounts and ignore hidden mount points
			String[] gather;
			int gc = mounts.size();
			for (i = 0; i < gc; i++) {
				// gather data into pointer arrays
				gather = mounts.get(i).split(" +");
				if (gather.length < 2) {
					continue;
				}
				// check for mount command line, with "on" and "type"
				boolean is_real1 = false;
				boolean is_real2 = false;
				if (gather[1].equals("on")) {
					is_real1 = true;
				}
				// Only checked once "on" matched, which guarantees the line has at least the
				// fields of the mount command format before index 3 is read.
				if (is_real1 && gather[3].equals("type")) {
					is_real2 = true;
				}
				int is_real = 0;
				if (is_real1) {
					is_real++;
				}
				if (is_real2) {
					is_real++;
				}
				// mount point follows "on" when present
				String mount = gather[is_real1 ? 2 : 1];
				// Hidden mount points (containing "/.") are skipped, and the three lists are
				// always appended together so index j refers to the same mount in each.
				if (!mount.contains("/.") && gather.length > 3 + is_real) {
					mount_points.add(mount);
					mount_types.add(gather[2 + is_real]);
					mount_devs.add(gather[0]);
				} else if (mount.endsWith(".android_secure")) {
					Log.v("3c.files", "External SD has secure storage!");
					have_secure_sd = true;
				}
			}
		}

		// Fall back to the app external files dirs, stripped down to their storage root
		if (sd_mount_points.size() == 0) {
			File[] lst = context.getExternalFilesDirs("");
			for (File path : lst) {
				if (path != null) {
					String str = path.getPath();
					// Strips the per-app suffix, e.g. /storage/emulated/0/Android/data/<pkg>/files
					// becomes /storage/emulated/0.
					str = str.replace("/Android/data/" + context.getPackageName() + "/files", "");
					sd_mount_points.add(str);
				}
			}
		}
		Log.w("3c.files", "Is external SD secure:" + have_secure_sd);
	}

	/**
	 * Create listener for SD card mounting
	 */
	public void listenSDMount(Context ctx, at_mount_callback callback) {
		// listen for new mount points to update stuff
		if (ctx != null) {
			ctx = ctx.getApplicationContext();
			Log.v("3c.files", "Registering to MEDIA_(UN)MOUNTED events!");
			IntentFilter mountfilt = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			mountfilt.addDataScheme("file");
			// The same receiver instance is registered for both actions, so a single
			// unregisterReceiver call removes both.
			ctx.registerReceiver(mount_receiver = new MountReceiver(this, callback), mountfilt);
			IntentFilter unmountfilt = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
			unmountfilt.addDataScheme("file");
			ctx.registerReceiver(mount_receiver, unmountfilt);
		}
	}

	/**
	 * Stop listening for when SD cards mount
	 */
	public void unlistenSDMount(Context ctx) {
		if (mount_receiver != null && ctx != null) {
			ctx = ctx.getApplicationContext();
			Log.v("3c.files", "Unregistering to MEDIA_(UN)MOUNTED events!");
			ctx.unregisterReceiver(mount_receiver);
			mount_receiver = null;
		}
	}

	/**
	 * Get secondary external storage directory
	 *
	 * @return secondary path or null if none
	 */
	public static String getSecondaryExternalFilesDir(Context ctx) {
		
		if (ctx != null) {
			File[] lst = ctx.getExternalFilesDirs("");
			Log.v("3c.files", "Found " + lst.length + " SD paths");
			if (lst.length > 1) {
				File path = lst[1];
				if (path != null) {
					String str = path.getPath();
					// Removes only "/<pkg>/files", so the returned path still ends in
					// /Android/data, unlike the other helpers that strip back to the storage root.
					str = str.replace("/" + ctx.getPackageName() + "/files", "");
					return str;
				}
			}
		}
		
		return null; 
	}

	/**
	 * Get external app data dir (Android/data)
	 * @return path of the directory holding the apps' external data
	 */
	public static String getExternalFilesDir(Context ctx) {
		File path = ctx.getExternalFilesDir(null);
		if (path != null) {
			path = path.getParentFile();
			if (path != null) {
				// parent may be the package directory, go one level up then
				if (path.getName().equals(ctx.getPackageName())) {
					File subdir = path.getParentFile();
					if (subdir != null) {
						return subdir.getAbsolutePath();
					}
				}
				return path.getAbsolutePath();
			}
		}
		// Reached when the app has no external files dir; it relies on the static storage lookup,
		// which may itself return null.
		return getExternalStorageDirectory(ctx) + "/Android/data";
	}
	
	/**
	 * The result is cached in a static field after the first successful lookup, so later calls
	 * ignore the context and any change in storage.
	 */
	public static File getExternalStorageDirectory(Context context) {
		// initialize on first invocation
		if (externalStorageDirectory == null) {
			if (context != null) {
				File[] lst;
				try {
					lst = context.getExternalFilesDirs("");
				} catch (Exception ignored) {
					lst = new File[0];
				}
				
				Log.v("3c.files", "Found " + lst.length + " SD paths");
				if (lst.length != 0) {
					File path = lst[0];
					if (path != null) {
						externalStorageDirectory = new File(path.getPath().replace("/Android/data/" + context.getPackageName() + "/files", ""));

						try {
							externalStorageDirectory = externalStorageDirectory.getCanonicalFile();
						} catch (IOException ignored) {
						}
						
						Log.d("3c.files", "Found primary SD path " + externalStorageDirectory.getPath());
						
						// legacy path trick before Marshmallow
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							// Before Marshmallow the primary storage may also be reachable as
							// .../legacy; it is used only when that directory exists.
							File test = new File(externalStorageDirectory.getPath().replace("/0", "/legacy"));

							if (test.exists() && test.isDirectory()) {
								Log.d("3c.files", "Using primary SD path " + test.getPath());
								externalStorageDirectory = test;
								return test;
							}
						}

						return externalStorageDirectory;
					}
				}
			}

			// Reached when the context is null or no usable external files dir exists.
			File dir = Environment.getExternalStorageDirectory();
			
			if (dir != null) {
				// use the legacy path instead of /0 when it exists
				File test = new File(dir.getPath().replace("/0", "/legacy"));
				if (test.exists() && test.isDirectory()) {
					externalStorageDirectory = test;
				} else {
					externalStorageDirectory = dir;
				}
			}
		}
		
		return externalStorageDirectory;
	}
	
	/**
	 * Retrieve the device name associated with each SD card.
	 */
	public String[] getSDDevices(Context ctx) {
		String[] sds = null;
		String[] list;
		String dev;
		int j;
		String path;
		String[] fstabs = null;

		if (mount_points.size() == 0)
			initialize(ctx, true);

		sds = new String[sd_mount_points.size()];
		
		// Look for mount point
		int hl = Math.min(mount_points.size(), mount_devs.size());
		for (int i = 0; i < sds.length; i++) {
			String sd = sd_mount_points.get(i);
			// Ensure /storage public path to the /mnt vold path
			if (sd.startsWith("/storage/")) {
				// Maps /storage/XXXX to /mnt/media_rw/XXXX, and uses it only when that vold path
				// is itself a known mount point.
				String vold = "/mnt/media_rw/" + sd.substring(9);
				if (mount_points.contains(vold))
					sd = vold;
			}
			
			Log.v("3c.files", "Scanning SD " + sd);
			boolean found = true;
			String temp = "";
			boolean trailer = false;
			String sys = null;
			// Repeatedly resolves the path to the device of its longest matching mount, then looks
			// that device up again, until no further mount contains it. Comparing with
			// !sd.equals(dev2) stops a device from matching itself.
			while (found) {
				path = "";
				found = false;
				for (j = 0; j < hl; j++) {
					String mount = mount_points.get(j);
					String dev2 = mount_devs.get(j);
					if (sys == null) {
						if (dev2.contains("by-name/SYSTEM")) {
							sys = dev2;
						}
					}
					// real device not NFS or RAM
					if (dev2.startsWith("/") && !dev2.equals("/dev/fuse") && !dev2.equals("/dev/root")) {
						if (sd.startsWith(mount) && mount.length() > path.length() && !sd.equals(dev2)) {
							temp = dev2;
							path = mount;
							found = true;
						}
					}
				}
				
				if (found) {
					Log.v("3c.files", "SD " + sd + " found on " + path + " on device " + temp);
					sd = temp;
					// keep following the device, remember when it sits on /data
					if (path.equals("/data"))
						trailer = true;
				} else if (i == 0 && sd.equals(sd_mount_points.get(i))){
					// first SD not found on any device, look it up as /data
					sd = "/data";
					trailer = true;
					found = true;
				}
			}
			
			// A resolved device that does not live on /data is final; unresolved or /data-backed
			// entries go on to the fstab lookup.
			if (!sd.equals(sd_mount_points.get(i)) && !trailer) {
				sds[i] = sd;
				Log.v("3c.files", "Adding SD " + sd_mount_points.get(i) + " device " + sd);
				continue;
			}

			// Try to find the path in the fstabs
			if (fstabs == null) {
				// Read as root, and read only once per call for all SDs.
				ArrayList<String> array = lib3c_2.cat(true, "/fstab*");
				if (array != null) {
					fstabs = array.toArray(new String[0]);
				}
			}
			
			dev = null;
			if (fstabs != null) {
				// get label to lookup fstab
				String label = "/data";
				if (!trailer) {
					File file = new File(sd);
					label = file.getName();
				}

				lookup_fstab:
				for (String str : fstabs) {
					// ignore comments
					if (str.startsWith("#"))
						continue;
					// matching label ?
					if (str.contains(label)) {
						// get block dev and possibly link to block SYS dir
						int k = str.indexOf(' ');
						int k2 = str.indexOf('\t');
						// The device field ends at the first space or tab, whichever comes first.
						if (k2 != -1 && k2 < k)
							k = k2;
						if (k != -1) {
							// Found dev point for vold
							if (trailer) {
								dev = str.substring(0, k);
								break lookup_fstab;
							} else {
								dev = "/sys" + str.substring(0, k);
								int loop = 2;
								// Runs at most two rounds: it either finds a child named like the
								// device and appends "/block", or descends into the first entry
								// and retries.
								while (loop-- > 0) {
									// Directory listing to get device number
									File file = new File(dev);
									String label2 = file.getName();
									list = file.list();
									if (list != null) for (String str2 : list) {
										if (str2.contains(label2)) {
											dev = dev + "/" + str2 + "/block";
											loop = 0;
											break;
										}
									}
									// go down one level and retry
									file = new File(dev);
									if (file.exists()) {
										list = file.list();
										if (list != null && list.length > 0) {
											dev += "/" + list[0];
										}
									}
								}
								break lookup_fstab;
							}
						}
					}
				}
			}

			// Get /dev point
			if (dev != null)
				sd = dev;
			sds[i] = sd;

			Log.v("3c.files", "Adding SD " + sd_mount_points.get(i) + " device " + sd);
		}
		
		return sds;
	}

	/**
	 * Retrieve the device name associated with each SD card but always in vold numeric format
	 * @return vold numeric device array
	 */
	public String[] getSDDevicesAltSysPath(Context ctx) {
		// get sys path
		if (sd_dev_points == null || sd_dev_points.length != sd_mount_points.size()) {
			getSDDevicesSysPath(ctx);
		}
		
		String[] ret = new String[sd_dev_points.length];
		String[] parts = null;
		for (int i = 0; i < ret.length; i++) {
			String dev = sd_dev_points[i];
			ret[i] = dev;
			
			// convert to vold
			if (parts == null) parts = lib3c_file_readers.readFileArray("/proc/partitions");
			// Takes the last path component as the partition name, e.g. /sys/block/mmcblk1 gives
			// mmcblk1, and looks it up in /proc/partitions.
			String dev2 = dev.substring(dev.lastIndexOf('/') + 1);
			for (String line : parts) {
				String[] cols = line.trim().split("[ \t]+");
				if (cols.length >= 4 && cols[3].equals(dev2)) {
					// Uses the bdi entry named major:minor, e.g. 179:32, only when that directory
					// exists.
					dev2 = "/sys/devices/virtual/bdi/" + cols[0] + ":" + cols[1];
					if (lib3c_file_create.create(dev2).exists()) {
						ret[i] = dev2;
						Log.v("3c.files", "Replaced SD device " + ret[i] + " path " + dev);
					}
					break;
				}
			}
		}
		
		return ret;
	}

	/**
	 * Retrieve the device name associated with each SD card but always in block format
	 * @return block device array
	 */
	public String[] getSDDevicesSysPath(Context ctx) {
		// maybe cached?
		if (sd_dev_points != null && sd_dev_points.length == sd_mount_points.size())
			return sd_dev_points.clone();

		String[] sds = getSDDevices(ctx);

		// Transform to /sys path or vold path when available
		String[] parts = null;
		for (int i = 0; i < sds.length; i++) {
			String sd = sds[i];
			// special case: vold numeric device
			if (sd.contains("/vold/")) {
				int k = sd.lastIndexOf('/');
				int l = sd.lastIndexOf(':');
				int m = sd.lastIndexOf(',');
				if (m == -1 || m < l)
					m = sd.lastIndexOf('_');
				// device number is major:minor? or major_minor?
				if (l > k) {
					String major = sd.substring(k + 1, l);
					String minor = sd.substring(l + 1);
					// could be underscore case
					if (lib3c_strings.parseInteger(major) == null && m != -1 && m > l) {
						major = sd.substring(l + 1, m);
						minor = sd.substring(m + 1);
					}
					
					if (parts == null)
						parts = lib3c_file_readers.readFileArray("/proc/partitions");
					Log.d("3c.files", "Checking SD device " + major + "/" + minor);
					for (String line : parts) {
						String[] cols = line.trim().split("[ \t]+");
						// major minor blocks name
						if (cols.length >= 4 && cols[0].equals(major) && cols[1].equals(minor)) {
							sd = "/dev/block/" + cols[3];
							break;
						}
					}
				}
				sd = sd.replace("/dev/block/vold/", "/sys/devices/virtual/bdi/");
			}
			// generic case: dev path
			if (sd.contains("/dev/block")) {
				// follow symlink to sys dir
				Log.d("3c.files", "Transforming SD device from " + sd + " into " + lib3c_file_create.create(sd).getCanonicalPath());
				
				// Resolves the symlink first so that by-name or vold links become real block nodes
				// before /dev/block is swapped for /sys/block.
				sd = lib3c_file_create.create(sd).getCanonicalPath().replace("/dev/block/", "/sys/block/");
				// remove partition number
				int k = sd.lastIndexOf('/');
				// Drops a trailing pNN partition suffix, e.g. mmcblk1p1 becomes mmcblk1.
				int l = sd.lastIndexOf('p');
				if (l > k) {
					sd = sd.substring(0, l);
				}
				// remove second level partition number
				int m = sd.lastIndexOf("sd");
				if (m != -1) {
					// Keeps "sd" plus one letter, e.g. sda1 becomes sda.
					sd = sd.substring(0, m + 3);
				}
			}
			Log.v("3c.files", "Adding SD device " + sds[i] + " path " + sd);
			sds[i] = sd;
		}
		
		// cache
		sd_dev_points = sds;
		
		// Clones so callers cannot alter the cached array.
		return sds.clone();
	}

	public String getFuseTarget(String path) {
		String target = getFuseTargetInternal(path);

		// "legacy obb"
		target = target.replace("/0/Android/obb", "/obb");
		
		return target;
	}
	private String getFuseTargetInternal(String path) {
		if (path == null)
			return null;
		
		String target = path;
		// read init.rc only once
		if (init_sdcard == null) {
			// Only mount, symlink and sdcard service lines from init*.rc are relevant; they are
			// read once per instance and kept.
			lib3c_shell_runner lsc = new lib3c_shell_runner("grep -E 'mount|symlink|service.*sdcard' /init*.rc", true);
			ArrayList<String> result = lsc.run().getOutput();

			init_sdcard = result.toArray(new String[0]);
		}
		
		Log.v("3c.files", "Searching mapping for " + path);

		/* Legacy trick
		 * If /storage/emulated/legacy has permissions but /storage/emulated/0 does not, use the legacy path
		 */
		String legacyPerms = lib3c_file_permissions.getPermissions(lib3c_file_create.create("/storage/emulated/legacy").getCanonicalFile());
		String sdPerms = lib3c_file_permissions.getPermissions(lib3c_file_create.create("/storage/emulated/0").getCanonicalFile());
		Log.v("3c.files", "Legacy trick: " + legacyPerms + " vs " + sdPerms);
		if (legacyPerms != null && sdPerms == null) {
			target = target.replace("/storage/emulated/0", "/storage/emulated/legacy");
		}
		
		int lines = init_sdcard.length;
		for (int i = 0; i < lines; i++) {
			String cmd = init_sdcard[i];
			int k;
			if ((k = cmd.indexOf(':')) != -1)
				cmd = init_sdcard[i] = cmd.substring(k + 1).trim();
			// parse line
			String[] cols = cmd.split("[ \t]+");
			int nbr = cols.length;
			if (cols[0].length() == 0 || cols[0].charAt(0) == '#')
				continue;
			
			Log.v("3c.files", "Checking " + cols[0] + " from " + cmd);
			switch (cols[0]) {
			case "mount":
				// For a mount line, the second-to-last column is the mount point and the one
				// before it the source. Mapping recurses until no rule applies; a cycle in the
				// rules would recurse forever.
				if (nbr > 3 && target.startsWith(cols[nbr - 2])) {
					if (cols[nbr - 3].startsWith("/")) {
						Log.v("3c.files", "Found intermediate mapping from " + cols[nbr - 2] + " to " + cols[nbr - 3]);
						target = target.substring(cols[nbr - 2].length());
						target = cols[nbr - 3] + target;
						target = getFuseTargetInternal(target);
						return target;
					}
				}
				break;
			case "symlink":
				if (nbr > 2 && target.startsWith(cols[2])) {
					Log.v("3c.files", "Found intermediate mapping from " + cols[2] + " to " + cols[1]);
					target = target.substring(cols[2].length());
					target = cols[1] + target;
					target = getFuseTargetInternal(target);
					return target;
				}
				break;
			case "service":
				// A sdcard service line maps its last argument to the one before it. This is the
				// final hop, so there is no recursion.
				if (nbr > 2 && target.startsWith(cols[nbr - 1])) {
					Log.v("3c.files", "Found mapping from " + cols[nbr - 1] + " to " + cols[nbr - 2]);
					target = target.substring(cols[nbr - 1].length());
					target = cols[nbr - 2] + target;
					return target;
				}
				break;
			}
		}
		
		Log.v("3c.files", "Mapping not found for " + target);
		return target;
	}
}
