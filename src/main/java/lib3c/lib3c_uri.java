package lib3c;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Maps a Uri (file, SAF document or media content) back to a file system path
 */
public class lib3c_uri
{
	private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
	private static final String DOWNLOADS_DOCUMENTS = "com.android.providers.downloads.documents";
	private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

	/**
	 * Get the file path of a Uri
	 *
	 * @param context the context to query content providers
	 * @param uri the Uri to map
	 * @return the file path, or the Uri text itself when it has no file path
	 */
	public String getRealPathFromURI(Context context, Uri uri)
	{
		// A null Uri gives null. Any other Uri gives a non-null string.
		if (uri == null) return null;
		String path = null;
		try
		{
			if ("file".equals(uri.getScheme()))
			{
				path = uri.getPath();
			}
			else if ("content".equals(uri.getScheme()))
			{
				String authority = uri.getAuthority();
				// A document id is read only for these three authorities. Any other content Uri
				// goes straight to the _data column query.
				boolean known = EXTERNAL_STORAGE_DOCUMENTS.equals(authority) || DOWNLOADS_DOCUMENTS.equals(authority) || MEDIA_DOCUMENTS.equals(authority);
				// the document id of ".../document/<id>" and ".../tree/<id>/document/<id>" Uris
				String docId = known ? DocumentsContract.getDocumentId(uri) : "";
				if (EXTERNAL_STORAGE_DOCUMENTS.equals(authority))
				{
					// "primary:dir/file" or "<volume id>:dir/file"
					int colon = docId.indexOf(':');
					String volume = colon != -1 ? docId.substring(0, colon) : docId;
					String relative = colon != -1 ? docId.substring(colon + 1) : "";
					// The "primary" volume maps to the external storage directory and any other
					// volume to /storage/<volume id>. For example, "SD:Music" gives
					// "/storage/SD/Music", and an id without a colon gives the volume root.
					String root = "primary".equalsIgnoreCase(volume) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume;
					path = relative.length() != 0 ? root + "/" + relative : root;
				}
				else if (DOWNLOADS_DOCUMENTS.equals(authority))
				{
					// A "raw:" id holds the absolute path after its 4-character prefix. Any other
					// id is looked up in the provider's _data column.
					path = docId.startsWith("raw:") ? docId.substring(4) : getDataColumn(context, uri, null, null);
				}
				else if (MEDIA_DOCUMENTS.equals(authority))
				{
					// "image:123", "video:123", "audio:123"
					String[] split = docId.split(":");
					Uri content = null;
					if (split[0].equals("image")) content = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					else if (split[0].equals("video")) content = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					else if (split[0].equals("audio")) content = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					// Another media type, or an id without ':', leaves path null, so the Uri text
					// is returned.
					if (content != null && split.length > 1)
					{
						path = getDataColumn(context, content, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
					}
				}
				else
				{
					path = getDataColumn(context, uri, null, null);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure falls through to returning the Uri text.
			Log.w("3c.lib", "Failed to get path of " + uri, e);
		}

		return path != null ? path : uri.toString();
	}

	/**
	 * MediaColumns.DATA is deprecated, so the warning is silenced for this query.
	 */
	@SuppressWarnings("deprecation")
	private static String getDataColumn(Context context, Uri uri, String selection, String[] args)
	{
		try (Cursor c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, args, null))
		{
			// Only the first row is read. A null cursor or an empty result gives null.
			if (c != null && c.moveToFirst())
			{
				return c.getString(0);
			}
		}
		catch (Exception e)
		{
			// no such column
		}
		return null;
	}
}
