/*
 * Gives the rest of the library one static entry point for file queries and changes that may need
 * root. Each operation first tries the app's own java.io, java.nio or android.system.Os access.
 * Only when that fails does it build a shell command, quoting paths with q() and running it
 * through run(), which asks for su only when haveRoot() reports that an su shell started.
 * haveRoot() probes once and records the answer in root_available and root_checked, filling
 * su_version on the first successful probe. Listing lines share one format: statLine() builds it
 * from stat(), the root listing script prints the same six fields, and getPermissionsAndOwner()
 * parses it back. setAppContext() must have run before readBinary() or reboot() can use the
 * context.
 */
package lib3c;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.PowerManager;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import lib3c.shell.lib3c_shell_runner;

/**
 * Holds the application context and the root state, and runs the file and shell operations of
 * the library: plain java.io first where the app itself has access, else a shell (su when root is
 * available, sh otherwise) through lib3c_shell_runner. Every runner made here uses fallback() so
 * it never goes back through runScript().
 */
@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
public class lib3c_2
{
	// Undefined is what type() returns when no mode could be read. Every other value comes from
	// the file-type bits of st_mode in getType().
	public enum FileType { Undefined, File, Directory, Char, Block, Pipe, Socket }

	// root state: set by lib3c_shell_runner whenever it starts an su shell
	public static boolean root_available = false;
	// elevated access without su; no such helper ships, so only set from outside
	public static boolean pseudo_available = false;
	// Holds the trimmed first line that `su -v` printed after the first successful probe in
	// haveRoot(). It is "" when su printed nothing, and null until such a probe.
	public static String su_version = null;

	// Kept as the application context where one exists, so a static reference does not hold on to
	// an activity. readBinary() needs it for the cache folder and reboot() for the power manager.
	private static Context app_context = null;
	// Only read by isUI() for contexts that are neither a Service nor an Activity.
	private static boolean ui = false;
	// Once set, haveRoot() starts no further probe shells while root stays off.
	private static boolean root_checked = false;

	// unit separator between the fields of the root listing script
	private static final char SEP = '\037';

	public static void setAppContext(Context ctx)
	{
		// A null context is ignored, so an earlier context stays in place.
		if (ctx == null) return;
		Context app = ctx.getApplicationContext();
		// getApplicationContext() can give null for a context that is not attached yet; the given
		// context is then kept as it is.
		app_context = app != null ? app : ctx;
	}

	public static Context getAppContext()
	{
		return app_context;
	}

	// FC prevention: services started on their own set the context when nothing did yet
	public static void checkAppContext(Context ctx)
	{
		if (app_context == null) setAppContext(ctx);
	}

	public static void setUI(Context ctx, boolean has_ui)
	{
		// Also records the context as the app context if none was set yet.
		checkAppContext(ctx);
		ui = has_ui;
	}

	// A service never shows UI; an activity always does; any other context follows setUI
	public static boolean isUI(Context ctx)
	{
		if (ctx instanceof Service) return false;
		if (ctx instanceof Activity) return true;
		return ui;
	}

	// No privileged helper service ships with this build: su requests run in su shells.
	public static boolean isLibraryOK()
	{
		return false;
	}

	// Root is available when an su shell starts; tried once here, the shell runner updates
	// root_available each time it starts an su shell itself.
	public static boolean haveRoot()
	{
		// The probe runs only on the first call made while root is off. After a failed probe,
		// later calls return false without starting a shell unless root_available is set
		// elsewhere.
		if (!root_available && !root_checked)
		{
			root_checked = true;
			root_available = new lib3c_shell_runner(true).isOK();
			if (root_available && su_version == null)
			{
				// Runs through sh (su is false), so run() does not call haveRoot() again while
				// this probe is in progress.
				ArrayList<String> out = run(false, "su -v 2>/dev/null").getOutput();
				// An empty output stores "", so the version is never asked for again once root was
				// found.
				su_version = out.size() != 0 ? out.get(0).trim() : "";
			}
		}
		return root_available;
	}

	public static boolean havePseudoRoot()
	{
		return pseudo_available;
	}

	public static boolean anyRoot()
	{
		return haveRoot() || havePseudoRoot();
	}

	public static ArrayList<String> runScript(boolean su, String script)
	{
		return runScript(su, script, lib3c_shell_runner.DEFAULT_TIMEOUT);
	}

	// null when root is asked for and not available, else the output lines
	public static ArrayList<String> runScript(boolean su, String script, int timeout)
	{
		// Unlike run(), which quietly drops to sh, a request for su without root gives null here
		// instead of running the script unprivileged.
		if (script == null || (su && !haveRoot())) return null;
		// The output lines are returned whatever the exit status was, so callers cannot tell a
		// failing script from a quiet one.
		return new lib3c_shell_runner(script, su).fallback().run(timeout).getOutput();
	}

	public static boolean exists(String path)
	{
		if (path == null) return false;
		File file = new File(path);
		// File.exists() follows links, so a link whose target is missing reports false here and is
		// caught by isLink() on the next step.
		if (file.exists()) return true;
		if (isLink(path)) return true;
		if (!haveRoot()) return false;
		// first() gives the first non-empty output line, which is "1" only when the shell test
		// succeeded.
		return "1".equals(first(run(true, "[ -e " + q(path) + " -o -L " + q(path) + " ] && echo 1")));
	}

	public static boolean cp(boolean recursive, String src, String dst)
	{
		File from = new File(src), to = new File(dst);
		// Two folders: the copy goes to dst/<name of src>, as cp -r does for an existing target
		// folder. For example, cp(true, ".../m", ".../k") fills ".../k/m".
		if (from.isDirectory() && to.isDirectory()) to = new File(to, from.getName());
		// copy() returns false for a folder when recursive is off, so that case always reaches the
		// shell.
		if (copy(from, to, recursive)) return true;
		// The shell gets the original dst because cp nests a folder into an existing one by
		// itself. Success needs both exit status 0 and dst existing afterwards.
		return runOK(true, "cp " + (recursive ? "-r " : "") + q(src) + " " + q(dst)) && exists(dst);
	}

	public static boolean rm(boolean recursive, String path)
	{
		File file = new File(path);
		// Failures are ignored here; the exists() check decides whether the shell is needed.
		delete(file, recursive);
		if (!exists(path)) return true;
		run(true, "rm -f " + (recursive ? "-r " : "") + q(path));
		// The result comes from the final state, not from the exit status of rm.
		return !exists(path);
	}

	public static boolean mv(String src, String dst)
	{
		// renameTo() fails, for example, across mount points or without write access. Either case
		// goes to the shell.
		if (!new File(src).renameTo(new File(dst)))
		{
			run(true, "mv " + q(src) + " " + q(dst));
		}
		// Success means dst is present and src is gone.
		return exists(dst) && !exists(src);
	}

	public static boolean mkdir(String path)
	{
		File file = new File(path);
		// mkdirs() also creates missing parents, matching the -p of the shell fallback.
		if (file.isDirectory() || file.mkdirs()) return true;
		run(true, "mkdir -p " + q(path));
		// The "[ -d ]" test in the shell covers folders the app itself cannot see after a root
		// mkdir.
		return file.isDirectory() || "d".equals(first(run(true, "[ -d " + q(path) + " ] && echo d")));
	}

	public static boolean touch(String path)
	{
		File file = new File(path);
		try
		{
			// An existing file gets its timestamp bumped and a missing one is created. A false
			// result from either falls through to the shell, just as an IOException does.
			if (file.exists() ? file.setLastModified(System.currentTimeMillis()) : file.createNewFile()) return true;
		}
		catch (IOException e)
		{
			// not allowed, try the shell
		}
		return runOK(true, "touch " + q(path));
	}

	public static boolean echo(String value, String path)
	{
		// FileOutputStream truncates the file, so value replaces the old content; echo's trailing
		// newline is added.
		try (OutputStream out = new FileOutputStream(path))
		{
			out.write((value + "\n").getBytes());
			return true;
		}
		catch (IOException e)
		{
			// Each ' becomes '\'' inside the single-quoted text. For example, "one'two" is sent as
			// 'one'\''two', which the shell rejoins into one word.
			return runOK(true, "echo '" + value.replace("'", "'\\''") + "' > " + q(path));
		}
	}

	public static boolean symln(String target, String link)
	{
		try
		{
			// Any Throwable, including a missing class or method on an older API level, falls back
			// to ln -s. Arguments are in ln order: target first, then link name.
			if (Build.VERSION.SDK_INT >= 26) nio_stat.symlink(target, link);
			else Os.symlink(target, link);
			return true;
		}
		catch (Throwable e)
		{
			return runOK(true, "ln -s " + q(target) + " " + q(link));
		}
	}

	public static boolean chmod(boolean su, boolean recursive, String mode, String path)
	{
		// mode is passed unquoted, so symbolic modes such as "u+x" work as well as octal digits.
		// Only the path is quoted.
		return runOK(su, "chmod " + (recursive ? "-R " : "") + mode + " " + q(path));
	}

	// mode is an int whose decimal digits spell the octal mode, e.g. 750
	public static boolean chmod(boolean su, boolean recursive, int mode, String path)
	{
		// Give the decimal spelling of the octal mode. The Java literal 0750 is the int 488 and
		// would be sent as "488".
		return chmod(su, recursive, String.valueOf(mode), path);
	}

	public static boolean chown(boolean su, boolean recursive, String user, String group, String path)
	{
		// A null or empty group gives "user" alone; otherwise "user:group", e.g. "1000:1000".
		String owner = (group == null || group.length() == 0) ? user : user + ":" + group;
		return runOK(su, "chown " + (recursive ? "-R " : "") + owner + " " + q(path));
	}

	public static boolean chown(boolean su, boolean recursive, int uid, int gid, String path)
	{
		// String.valueOf() never gives an empty string, so this form always sends both an owner
		// and a group.
		return chown(su, recursive, String.valueOf(uid), String.valueOf(gid), path);
	}

	public static boolean chcon(boolean recursive, String context, String path)
	{
		// The context is passed unquoted and always asks for su. run() drops to sh when there is
		// no root.
		return runOK(true, "chcon " + (recursive ? "-R " : "") + context + " " + q(path));
	}

	// paths holds one or more space-separated paths
	public static boolean restorecon(boolean recursive, String paths)
	{
		StringBuilder cmd = new StringBuilder("restorecon ");
		if (recursive) cmd.append("-R ");
		// Splitting is on single spaces, so no path given here can contain a space. Empty pieces
		// from doubled spaces are skipped.
		for (String path : paths.split(" "))
		{
			if (path.length() != 0) cmd.append(q(path)).append(' ');
		}
		return runOK(true, cmd.toString());
	}

	// SELinux context of a path, null if unknown
	public static String getcon(String path)
	{
		// stderr is merged into the output, so error lines are scanned too. They only match if a
		// field holds enough colons.
		for (String line : run(true, "ls -Zd " + q(path) + " 2>&1").getOutput())
		{
			for (String field : line.split(" +"))
			{
				// The first field with at least four colon-separated parts is taken. For example,
				// "u:object_r:system_file:s0" splits into four parts.
				if (field.split(":").length >= 4) return field;
			}
		}
		return null;
	}

	// {mode "rwxr-x---", owner, group} or null when unknown
	public static String[] getPermissionsAndOwner(String path)
	{
		// Passing a null name makes the line carry the full path. getinfo() then tries the same
		// stat and falls back to ls -ld.
		String line = statLine(new File(path), null);
		if (line == null) line = getinfo(path);
		if (line == null) return null;
		String[] fields = line.split(" +");
		// The mode field must hold the type character plus nine permission characters. For
		// "-rw-r----- 1 root root 5 ..." the result is {"rw-r-----", "root", "root"}.
		if (fields.length < 4 || fields[0].length() < 10) return null;
		return new String[] { fields[0].substring(1, 10), fields[2], fields[3] };
	}

	public static ArrayList<String> cat(boolean su, String path)
	{
		// readText() is null only when the path is not a readable regular file, so a readable
		// empty file still comes back as "".
		String content = readText(path);
		if (content != null)
		{
			ArrayList<String> lines = new ArrayList<>(Arrays.asList(content.split("\n")));
			// "".split("\n") yields one empty element, so the list is cleared to make an empty
			// file give no lines. Trailing newlines are dropped by split(), so "a\nb\n" gives [a,
			// b].
			if (content.length() == 0) lines.clear();
			return lines;
		}
		// Without su no shell is tried at all.
		if (!su) return null;
		// glob patterns such as "/fstab*" are left to the shell
		lib3c_shell_runner runner = run(true, "cat " + q(path).replace("\\*", "*"));
		// A non-zero exit status, such as a missing file, gives null rather than the error lines.
		return runner.lastStatus() == 0 ? runner.getOutput() : null;
	}

	public static String cat_flat(boolean su, String path)
	{
		String content = readText(path);
		// Content read by Java is returned as it stands, trailing newline included. The shell
		// route joins lines and so loses the final newline.
		if (content != null || !su) return content;
		ArrayList<String> lines = cat(true, path);
		return lines == null ? null : android.text.TextUtils.join("\n", lines);
	}

	public static byte[] readBinary(String path)
	{
		byte[] data = readBytes(new File(path));
		// Returns early when the direct read worked, when there is no root, or when there is no
		// context to give a cache folder.
		if (data != null || !haveRoot() || app_context == null) return data;
		// copy it where the app can read it
		File tmp = new File(app_context.getCacheDir(), "lib3c_2_" + System.nanoTime());
		// The root-written copy is made world readable so readBytes() can open it as the app.
		if (runOK(true, "cat " + q(path) + " > " + q(tmp.getPath()) + " && chmod 666 " + q(tmp.getPath())))
		{
			data = readBytes(tmp);
		}
		// The temporary file is removed even when the copy failed. rm() can use the root shell for
		// a root-owned file.
		rm(false, tmp.getPath());
		return data;
	}

	// canonical path, null on failure
	public static String readlink(boolean su, String path)
	{
		if (!su)
		{
			try
			{
				// getCanonicalPath() resolves every link in the path, as readlink -f does in the
				// su branch.
				return new File(path).getCanonicalPath();
			}
			catch (IOException e)
			{
				return null;
			}
		}
		lib3c_shell_runner runner = run(true, "readlink -f " + q(path));
		String link = first(runner);
		// Only an absolute path from a successful run is accepted.
		return (runner.lastStatus() == 0 && link != null && link.startsWith("/")) ? link : null;
	}

	// one "ls -l" style line, field 4 is the size
	public static String getinfo(String path)
	{
		String line = statLine(new File(path), null);
		if (line != null) return line;
		lib3c_shell_runner runner = run(true, "ls -ld " + q(path));
		// The first non-empty line of ls -ld, or null when ls failed.
		return runner.lastStatus() == 0 ? first(runner) : null;
	}

	public static FileType type(String path)
	{
		// Links are followed, so a link to a folder reports Directory.
		int mode = mode(path, true);
		if (mode == -1 && haveRoot())
		{
			try
			{
				// stat %f prints the raw mode in hex, parsed with radix 16. With no output first()
				// is null, String.valueOf() gives "null", and parsing fails into -1.
				mode = Integer.parseInt(String.valueOf(first(run(true, "stat -L -c %f " + q(path)))), 16);
			}
			catch (NumberFormatException e)
			{
				mode = -1;
			}
		}
		return mode == -1 ? FileType.Undefined : getType(mode);
	}

	/**
	 * Lists a folder, one line per entry: {@code <mode> <links> <owner> <group> <size> <mtime s> "<name>"}
	 * and for links {@code ... "<name>" -> "<target>"}, names escaped with lib3c_utils.getShellPath.
	 * Recursive listings start each folder with a "<folder>:" line. Errors come as one line with
	 * "No such file or directory", "Permission denied" or "Failed".
	 */
	public static ArrayList<String> ls(boolean su, boolean recursive, String dir)
	{
		ArrayList<String> result = new ArrayList<>();
		// list() appends into one shared list, so recursive calls add their blocks in order.
		list(su, recursive, dir, result);
		return result;
	}

	// full paths of files ending with suffix, depth -1 for unlimited
	public static ArrayList<String> find(String dir, String suffix, int maxDepth)
	{
		ArrayList<String> result = new ArrayList<>();
		// The suffix is glob-quoted as "*" + suffix. Any backslash-star that quoting produced
		// becomes a single-quoted '*', so the shell hands a literal * to find instead of expanding
		// it.
		String cmd = "find " + q(dir) + (maxDepth >= 0 ? " -maxdepth " + maxDepth : "") + " -name " + q("*" + suffix).replace("\\*", "'*'");
		for (String line : run(true, cmd + " 2>/dev/null").getOutput())
		{
			// Only lines that start with dir and end with suffix are kept, which drops any other
			// output the command prints.
			if (line.startsWith(dir) && line.endsWith(suffix)) result.add(line);
		}
		return result;
	}

	// size in KiB of each path, 0 for null or missing ones
	public static long[] du(boolean su, String[] paths)
	{
		// Entries stay 0 for null paths and for paths du printed nothing for.
		long[] sizes = new long[paths.length];
		for (int i = 0; i < paths.length; i++)
		{
			if (paths[i] == null) continue;
			String line = first(run(su, "du -sk " + q(paths[i]) + " 2>/dev/null"));
			// du -sk prints the size before the path, e.g. "128\t/data/x" gives 128. Text that
			// does not parse falls back to 0.
			if (line != null) sizes[i] = lib3c_utils.safeLongParser(line.split("\\s+")[0], 0);
		}
		return sizes;
	}

	// output lines, null on failure
	public static Object sqlite3(String db, String sql)
	{
		// The SQL is quoted as a single argument, so sqlite3 runs it as one statement string.
		lib3c_shell_runner runner = run(true, "sqlite3 " + q(db) + " " + q(sql));
		return runner.lastStatus() == 0 ? runner.getOutput() : null;
	}

	// 1 when the apk needs aligning, 0 when aligned, -1 when zipalign cannot run
	public static int zipalign_check(String apk)
	{
		// -c 4 checks 4-byte alignment without writing anything.
		lib3c_shell_runner runner = run(true, "zipalign -c 4 " + q(apk));
		int status = runner.lastStatus();
		if (status == 0) return 0;
		if (status == 1) return 1;
		// Any other status, such as a missing zipalign binary, counts as not able to run.
		return -1;
	}

	public static boolean zipalign_set(String src, String dst)
	{
		// -f lets zipalign overwrite an existing dst.
		return runOK(true, "zipalign -f 4 " + q(src) + " " + q(dst));
	}

	// remounts the partition holding path, false when it could not (no root)
	public static boolean remount(String path, boolean rw)
	{
		if (!haveRoot()) return false;
		String mount_point = null;
		// /proc/mounts is read by the app itself; if it cannot be read, no mount point is found
		// and the method returns false.
		String content = readText("/proc/mounts");
		if (content != null)
		{
			for (String line : content.split("\n"))
			{
				String[] fields = line.split(" ");
				if (fields.length < 2) continue;
				String mp = fields[1];
				// The longest mount point that is path itself or a folder prefix of it wins. "/"
				// already ends with "/", and other points get one added, so "/system" does not
				// match "/systemx". For example, "/system/bin/sh" with mounts "/" and "/system"
				// gives "/system".
				if ((path.equals(mp) || path.startsWith(mp.endsWith("/") ? mp : mp + "/")) && (mount_point == null || mp.length() > mount_point.length()))
				{
					mount_point = mp;
				}
			}
		}
		if (mount_point == null) return false;
		return runOK(true, "mount -o remount," + (rw ? "rw " : "ro ") + q(mount_point));
	}

	// reboot through the power manager, false when this app may not
	public static boolean reboot(String options)
	{
		if (app_context == null) return false;
		try
		{
			PowerManager pm = (PowerManager) app_context.getSystemService(Context.POWER_SERVICE);
			// PowerManager.reboot() throws a SecurityException without the REBOOT permission. That
			// exception is caught below and turned into false.
			pm.reboot(options);
			return true;
		}
		catch (Throwable e)
		{
			Log.w("3c.lib", "Cannot reboot from the app: " + e.getMessage());
			return false;
		}
	}

	// hex text of the first signing certificate
	@SuppressLint("PackageManagerGetSignatures")
	public static String getAPKSignature(Context ctx)
	{
		try
		{
			Signature[] signatures = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) return null;
			// Only the first certificate is used, so an app signed with several certificates is
			// identified by the first one.
			return signatures[0].toCharsString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// --- internals

	// escaped for the shell
	private static String q(String path)
	{
		return lib3c_utils.getShellPath(path);
	}

	// su only when root is available, never through runScript()
	private static lib3c_shell_runner run(boolean su, String cmd)
	{
		// su is granted only when haveRoot() is true; haveRoot() is not even called for su false.
		return new lib3c_shell_runner(cmd, su && haveRoot()).fallback().run();
	}

	private static boolean runOK(boolean su, String cmd)
	{
		return run(su, cmd).lastStatus() == 0;
	}

	private static String first(lib3c_shell_runner runner)
	{
		for (String line : runner.getOutput())
		{
			// Blank lines are skipped. null means no output at all or only blank lines.
			if (line.length() != 0) return line;
		}
		return null;
	}

	private static String readText(String path)
	{
		byte[] data = readBytes(new File(path));
		// Decoded with the platform default charset.
		return data == null ? null : new String(data);
	}

	private static byte[] readBytes(File file)
	{
		// Folders, devices and unreadable files give null rather than an exception, so every
		// caller can use null as its cue to fall back.
		if (!file.isFile() || !file.canRead()) return null;
		try (InputStream in = new FileInputStream(file))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static boolean copy(File src, File dst, boolean recursive)
	{
		if (src.isDirectory())
		{
			if (!recursive) return false;
			String[] names = src.list();
			// list() gives null for an unreadable folder. The target folder must exist or be
			// creatable, or nothing is copied.
			if (names == null || !(dst.isDirectory() || dst.mkdirs())) return false;
			boolean ok = true;
			// &= keeps copying after a failure, so as much as possible is copied, while any single
			// failure makes the result false.
			for (String name : names) ok &= copy(new File(src, name), new File(dst, name), true);
			return ok;
		}
		// A file copied onto a folder lands inside it under its own name.
		if (dst.isDirectory()) dst = new File(dst, src.getName());
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
		{
			byte[] buffer = new byte[65536];
			int read;
			while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static void delete(File file, boolean recursive)
	{
		// A link to a folder is removed as a link and never entered, so a link pointing back up
		// the tree cannot delete files outside it.
		if (recursive && file.isDirectory() && !isLink(file.getPath()))
		{
			File[] children = file.listFiles();
			if (children != null) for (File child : children) delete(child, true);
		}
		//noinspection ResultOfMethodCallIgnored
		file.delete();
	}

	private static boolean isLink(String path)
	{
		// Uses lstat (follow false) so the link itself is examined, not its target.
		int mode = mode(path, false);
		return mode != -1 && OsConstants.S_ISLNK(mode);
	}

	private static FileType getType(int mode)
	{
		// S_ISLNK is not checked, so anything unmatched, regular files included, maps to File.
		if (OsConstants.S_ISDIR(mode)) return FileType.Directory;
		if (OsConstants.S_ISCHR(mode)) return FileType.Char;
		if (OsConstants.S_ISBLK(mode)) return FileType.Block;
		if (OsConstants.S_ISFIFO(mode)) return FileType.Pipe;
		if (OsConstants.S_ISSOCK(mode)) return FileType.Socket;
		return FileType.File;
	}

	// st_mode of a path, -1 if it cannot be read
	private static int mode(String path, boolean follow)
	{
		Object[] stat = stat(new File(path), follow);
		// Both stat branches put an Integer in slot 0, so the cast holds.
		return stat == null ? -1 : (Integer) stat[0];
	}

	/**
	 * {mode, links, owner, group, size, mtime seconds} of a file, or null. java.nio on API 26+
	 * (owner names), android.system.Os below (numeric ids).
	 */
	private static Object[] stat(File file, boolean follow)
	{
		// API 26+ tries java.nio first, which can give owner names instead of numbers.
		if (Build.VERSION.SDK_INT >= 26)
		{
			try
			{
				return nio_stat.stat(file, follow);
			}
			catch (Throwable e)
			{
				// no such attribute view here: try the system call
			}
		}
		try
		{
			StructStat st = follow ? Os.stat(file.getPath()) : Os.lstat(file.getPath());
			// st_nlink is cast to int so slot 1 has the same type as the Integer from the nio
			// branch.
			return new Object[] { st.st_mode, (int) st.st_nlink, String.valueOf(st.st_uid), String.valueOf(st.st_gid), st.st_size, st.st_mtime };
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	// Kept in its own class and only reached after the API 26 check, since every member uses
	// java.nio.file.
	private static class nio_stat
	{
		// null when the file is not there
		static Object[] stat(File file, boolean follow) throws IOException
		{
			Path path = Paths.get(file.getPath());
			LinkOption[] options = follow ? new LinkOption[0] : new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
			Map<String, Object> unix;
			PosixFileAttributes attrs;
			try
			{
				// A filesystem without the "unix" attribute view throws
				// UnsupportedOperationException. stat() catches it as a Throwable and retries with
				// Os.
				unix = Files.readAttributes(path, "unix:mode,nlink,uid,gid", options);
				attrs = Files.readAttributes(path, PosixFileAttributes.class, options);
			}
			catch (java.nio.file.NoSuchFileException e)
			{
				// A missing file returns null straight to stat()'s caller, without retrying
				// through Os.
				return null;
			}
			String owner, group;
			try
			{
				// Owner and group lookups can fail where the ids have no names; the numeric ids
				// are then used.
				owner = attrs.owner().getName();
				group = attrs.group().getName();
			}
			catch (Exception e)
			{
				owner = String.valueOf(unix.get("uid"));
				group = String.valueOf(unix.get("gid"));
			}
			// Milliseconds divided by 1000 give whole seconds, matching st_mtime from the Os
			// branch.
			return new Object[] { unix.get("mode"), unix.get("nlink"), owner, group, attrs.size(), attrs.lastModifiedTime().toMillis() / 1000 };
		}

		static void symlink(String target, String link) throws IOException
		{
			// The argument order is the reverse of ln: the link comes first, then its target.
			Files.createSymbolicLink(Paths.get(link), Paths.get(target));
		}

		static String readLink(File file) throws IOException
		{
			return Files.readSymbolicLink(Paths.get(file.getPath())).toString();
		}
	}

	private static String modeString(int mode)
	{
		// Starts as a full "rwxrwxrwx" and clears each letter whose bit is 0. For example, mode
		// 0100640 gives "-rw-r-----". Setuid, setgid and sticky bits are not shown.
		char[] chars = "?rwxrwxrwx".toCharArray();
		if (OsConstants.S_ISLNK(mode)) chars[0] = 'l';
		else if (OsConstants.S_ISDIR(mode)) chars[0] = 'd';
		else if (OsConstants.S_ISCHR(mode)) chars[0] = 'c';
		else if (OsConstants.S_ISBLK(mode)) chars[0] = 'b';
		else if (OsConstants.S_ISFIFO(mode)) chars[0] = 'p';
		else if (OsConstants.S_ISSOCK(mode)) chars[0] = 's';
		else chars[0] = '-';
		for (int i = 0; i < 9; i++)
		{
			// i = 0 tests bit 8 (owner read) and i = 8 tests bit 0 (others execute).
			if ((mode & (1 << (8 - i))) == 0) chars[i + 1] = '-';
		}
		return new String(chars);
	}

	// the listing line of one file from java, null when it cannot be stat'ed
	private static String statLine(File file, String name)
	{
		// lstat, so a link is listed as a link with its own mode.
		Object[] stat = stat(file, false);
		if (stat == null) return null;
		int mode = (Integer) stat[0];
		// Field order is mode, links, owner, group, size, mtime, then the quoted name. The shell
		// listing builds the same order from stat -c '%A %h %U %G %s %Y'.
		String line = modeString(mode) + " " + stat[1] + " " + stat[2] + " " + stat[3] + " " + stat[4] + " " + stat[5]
				+ " \"" + q(name != null ? name : file.getPath()) + "\"";
		if (OsConstants.S_ISLNK(mode))
		{
			try
			{
				String target = Build.VERSION.SDK_INT >= 26 ? nio_stat.readLink(file) : Os.readlink(file.getPath());
				// The target is appended as read and never escaped; only the name goes through
				// q().
				line += " -> \"" + target + "\"";
			}
			catch (Throwable e)
			{
				// keep the link without target
			}
		}
		return line;
	}

	private static void list(boolean su, boolean recursive, String dir, ArrayList<String> result)
	{
		// The "<folder>:" header comes before its entries, so a reader can tell which folder each
		// line belongs to.
		if (recursive) result.add(dir + ":");
		ArrayList<String> subs = new ArrayList<>();
		File folder = new File(dir);
		// list() gives null both for a missing folder and for one the app cannot read.
		String[] names = folder.list();
		if (names != null)
		{
			// Sorted so the listing order is stable between calls.
			Arrays.sort(names);
			for (String name : names)
			{
				File file = new File(folder, name);
				String line = statLine(file, name);
				// Entries that vanish between list() and stat are skipped.
				if (line == null) continue;
				result.add(line);
				// Only 'd' lines are recursed into. A link to a folder starts with 'l', so links
				// are never followed.
				if (line.charAt(0) == 'd') subs.add(file.getPath());
			}
		}
		else if (su && haveRoot())
		{
			// the app cannot read it: list through a root shell
			String script = "cd " + q(dir) + " 2>&1 && for f in .* *; do [ \"$f\" = . -o \"$f\" = .. ] && continue; " +
					"[ -e \"$f\" -o -L \"$f\" ] || continue; printf '%s\\037%s\\037%s\\n' \"$(stat -c '%A %h %U %G %s %Y' -- \"$f\")\" \"$f\" \"$(readlink -- \"$f\")\"; done";
			// The script prints a failed cd as an error line and the && then stops the loop. ".*"
			// also picks up hidden names, and the -e/-L test drops a glob that matched nothing.
			// Each entry gives the stat fields, the name and the link target, separated by \037.
			ArrayList<String> output = run(true, script).getOutput();
			for (int i = 0; i < output.size(); i++)
			{
				String line = output.get(i);
				// a name holding a newline spreads over several lines
				while (count(line, SEP) < 2 && i + 1 < output.size()) line = line + "\n" + output.get(++i);
				// Limit -1 keeps the trailing empty target field of entries that are not links.
				String[] fields = line.split(String.valueOf(SEP), -1);
				if (fields.length < 3)
				{
					// Lines without separators, such as the cd error, are passed on unchanged.
					if (line.length() != 0) result.add(line);
					continue;
				}
				String entry = fields[0] + " \"" + q(fields[1]) + "\"";
				if (fields[0].startsWith("l") && fields[2].length() != 0) entry += " -> \"" + fields[2] + "\"";
				result.add(entry);
				// Only the shell branch joins paths with "/"; the Java branch uses File.
				if (fields[0].startsWith("d")) subs.add(dir + "/" + fields[1]);
			}
		}
		else
		{
			// Reached without root or without su. exists() tells a missing folder from one that
			// cannot be read.
			result.add("ls: " + dir + ": " + (folder.exists() ? "Permission denied" : "No such file or directory"));
		}

		if (recursive)
		{
			// Subfolders are listed only after all entries of this folder, so each "<folder>:"
			// block is complete before the next header.
			for (String sub : subs) list(su, true, sub, result);
		}
	}

	private static int count(String text, char c)
	{
		int n = 0;
		for (int i = 0; i < text.length(); i++) if (text.charAt(i) == c) n++;
		return n;
	}
}
