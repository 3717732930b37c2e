/*
 * Builds a ZIP archive from a lib3c_zip_config. createZIPFile opens the destination, puts the
 * optional single source and the file map into one entry list, and hands each entry to addAsset
 * when reading from the app's assets or to addFile otherwise. Both recurse into folders, writing a
 * folder entry ending in "/" before its children, and return false once the task is cancelled,
 * which stops the whole walk. Excluded paths and unreadable files are skipped without failing.
 */
package lib3c.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_zip_config;
import lib3c.files.lib3c_zip_config_entry;
import lib3c.os.ilib3c_task_progress;
import lib3c.os.lib3c_task;

/**
 * Writes ZIP files described by a lib3c_zip_config
 */
public class lib3c_ui_files
{
	private static final String TAG = "3c.ui";

	/**
	 * Create a ZIP file. Progress goes to task (secondary progress) and a cancelled task stops the
	 * operation. The config call back is not called.
	 *
	 * @param context the context (for assets)
	 * @param config what to zip and where
	 * @param task the running task or null
	 * @return true if the ZIP was fully written
	 */
	public static boolean createZIPFile(Context context, lib3c_zip_config config, ilib3c_task_progress task)
	{
		// A caller-supplied stream wins over the destination file; closing the ZipOutputStream at
		// the end of the try also closes it.
		OutputStream out = config.destStream;
		if (out == null && config.dest != null) out = config.dest.getOutputStream();
		if (out == null)
		{
			Log.e(TAG, "Cannot write ZIP file " + (config.dest != null ? config.dest.getPath() : null));
			return false;
		}

		// The source comes first with a null ZIP path, so its name is derived like any unnamed
		// entry; the file map entries follow in their order.
		ArrayList<lib3c_zip_config_entry> entries = new ArrayList<>();
		if (config.source != null) entries.add(new lib3c_zip_config_entry(null, config.source));
		entries.addAll(config.fileMap);

		boolean ok = true;
		try (ZipOutputStream zip = new ZipOutputStream(out))
		{
			int count = entries.size();
			// The loop ends at the first entry that returns false, leaving later entries
			// unwritten.
			for (int i = 0; i < count && ok; i++)
			{
				lib3c_zip_config_entry entry = entries.get(i);
				if (entry.f == null) continue;
				String name = entry.zip_path;
				if (name == null)
				{
					// With usePath, "/sdcard/a.txt" becomes "sdcard/a.txt" once the leading
					// slashes are stripped; without it, only "a.txt".
					name = config.usePath ? entry.f.getPath() : entry.f.getName();
				}
				while (name.startsWith("/")) name = name.substring(1);
				if (task != null) task.publishProgress2(count, i, entry.f.getName());

				if (config.fromAssets)
				{
					ok = addAsset(context.getAssets(), zip, entry.f.getPath(), name, task);
				}
				else
				{
					ok = addFile(config, zip, entry.f, name, task);
				}
			}
			// The count of count step is reported only when every entry succeeded.
			if (task != null && ok) task.publishProgress2(count, count, null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to create ZIP file", e);
			ok = false;
		}

		return ok;
	}

	private static boolean isCancelled(ilib3c_task_progress task)
	{
		// Only a lib3c_task can report cancellation; a null task or any other progress sink never
		// cancels.
		return task instanceof lib3c_task && ((lib3c_task<?, ?, ?>) task).isCancelled();
	}

	private static boolean isExcluded(lib3c_zip_config config, ilib3c_file f)
	{
		if (config.excludeList == null) return false;
		String path = f.getPath();
		for (ilib3c_file excluded : config.excludeList)
		{
			String ex = excluded.getPath();
			// Matches the path itself or anything below it: excluding "/data/x" skips "/data/x"
			// and "/data/x/y" but not "/data/xy", because the prefix test adds the trailing slash.
			if (ex != null && (path.equals(ex) || path.startsWith(ex.endsWith("/") ? ex : ex + "/"))) return true;
		}
		return false;
	}

	private static boolean addFile(lib3c_zip_config config, ZipOutputStream zip, ilib3c_file f, String name, ilib3c_task_progress task) throws IOException
	{
		if (isCancelled(task)) return false;
		if (isExcluded(config, f)) return true;

		boolean link = f.isLink();
		// With saveLinks, a link to a file or a folder becomes an empty entry and is never
		// followed.
		if (link && config.saveLinks)
		{
			// store the link itself, its target in the comment
			ZipEntry ze = new ZipEntry(name);
			ze.setComment("link:" + f.getCanonicalPath());
			ze.setTime(f.lastModified());
			zip.putNextEntry(ze);
			zip.closeEntry();
			return true;
		}

		if (f.isDirectory())
		{
			ZipEntry ze = new ZipEntry(name + "/");
			ze.setTime(f.lastModified());
			zip.putNextEntry(ze);
			zip.closeEntry();

			// links to folders are only entered when following links
			if (link && !config.followLinks) return true;

			ilib3c_file[] children = f.listFiles();
			// An unlistable folder still leaves its empty folder entry.
			if (children == null) return true;
			for (ilib3c_file child : children)
			{
				// A false from any child unwinds through every level.
				if (!addFile(config, zip, child, name + "/" + child.getName(), task)) return false;
			}
			return true;
		}

		InputStream in = f.getInputStream();
		if (in == null)
		{
			Log.w(TAG, "Cannot read " + f.getPath() + ", not added to ZIP");
			// Returning true leaves the unreadable file out while the rest of the archive is still
			// written.
			return true;
		}
		ZipEntry ze = new ZipEntry(name);
		ze.setTime(f.lastModified());
		zip.putNextEntry(ze);
		try
		{
			copy(in, zip);
		}
		finally
		{
			in.close();
		}
		zip.closeEntry();
		return true;
	}

	private static boolean addAsset(AssetManager assets, ZipOutputStream zip, String path, String name, ilib3c_task_progress task) throws IOException
	{
		if (isCancelled(task)) return false;
		String[] children = assets.list(path);
		// A path with listed children is a folder; a path with none is opened and copied as a
		// file.
		if (children != null && children.length != 0)
		{
			zip.putNextEntry(new ZipEntry(name + "/"));
			zip.closeEntry();
			for (String child : children)
			{
				if (!addAsset(assets, zip, path + "/" + child, name + "/" + child, task)) return false;
			}
			return true;
		}
		try (InputStream in = assets.open(path))
		{
			zip.putNextEntry(new ZipEntry(name));
			copy(in, zip);
			zip.closeEntry();
		}
		return true;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		// Copies in 64 KiB chunks until read returns 0 or -1.
		byte[] buffer = new byte[65536];
		int read;
		while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
	}
}
