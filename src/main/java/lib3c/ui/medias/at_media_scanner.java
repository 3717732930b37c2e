package lib3c.ui.medias;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_document;
import lib3c.files.lib3c_file_create;
import lib3c.files.lib3c_file_helper;
import lib3c.files.lib3c_files;
import lib3c.files.utils.lib3c_mount_info;
import lib3c.lib3c_callback_data;
import lib3c.os.lib3c_thread;
import lib3c.ui.R;
import lib3c.ui.progress.lib3c_task_progress;

/**
 * Triggers the media file scanner for a list of files
 */
public class at_media_scanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private final ArrayList<ilib3c_file> mAdded = new ArrayList<>();
    private final MediaScannerConnection mMs;
    private final ArrayList<ilib3c_file> mFiles;
    private final Context mContext;
    private lib3c_task_progress mAtp;
    private lib3c_callback_data mCB;
    
    /**
     * Construct the media scanner for a single media file
     * @param c a context
     * @param path the file path
     * @param cb a callback
     */
    public at_media_scanner(Context c, String path, lib3c_callback_data cb) {
        mFiles = new ArrayList<>();
        mFiles.add(lib3c_file_create.create(path));
        mContext = c;
        mCB = cb;
        // The connection is asynchronous. The work starts in onMediaScannerConnected and ends with
        // a disconnect, either at once when nothing is queued or after the last onScanCompleted.
        mMs = new MediaScannerConnection(mContext, this);
        mMs.connect();
    }
    
    /**
     * Construct the media scanner for one or more files
     * @param c a context
     * @param files the list of files
     * @param atp a task for progress follow up
     */
    public at_media_scanner(Context c, ArrayList<ilib3c_file> files, lib3c_task_progress atp) {
        // This list is the caller's own, and subfolder contents are appended to it during the
        // walk.
        mFiles = files;
        mContext = c;
        mAtp = atp;
        mMs = new MediaScannerConnection(mContext, this);
        mMs.connect();
    }
    
    /**
     * Construct the media scanner for one or more files
     * @param c a context
     * @param files the list of files
     */
    public at_media_scanner(Context c, ArrayList<ilib3c_file> files) {
        this(c, files, null);
    }
    
    /**
     * Test if we are still scanning the media content files
     * @return true if media files scanning is ongoing
     *         false else
     */
    public boolean isBusy() {
    	// mAtp is cleared on every disconnect path, so this turns false once scanning ends.
    	return mAtp != null || mMs.isConnected();
    }
    
    @Override
    public void onMediaScannerConnected() {
        Log.w("3c.ui", "Media Scanner Connected, UI thread: " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
    	new lib3c_thread() {
    		@Override
    		public void runThread() {
    			try {
				    final String mountPath = lib3c_mount_info.getExternalStorageDirectory(mContext).getPath();
				    final String externalPath = Environment.getExternalStorageDirectory().getPath(); 
				    // When the two roots differ, paths are rewritten to the Environment form
				    // before reaching MediaStore. For example, with roots "/mnt/sdcard" and
				    // "/storage/emulated/0", "/mnt/sdcard/a.jpg" becomes
				    // "/storage/emulated/0/a.jpg".
				    final boolean wrongPath = !mountPath.equals(externalPath);
				    
	    			// The size is re-read on every pass because directories append their children,
	    			// turning the loop into a breadth-first walk. The progress total grows as it
	    			// goes.
	    			for (int i=0; i<mFiles.size(); i++) {
	    				ilib3c_file file = mFiles.get(i);
	    				
	    				if (mAtp != null) {
	    					mAtp.publishProgress2(mFiles.size(), i, null);
	    				}
	    				
	    				// Documents are not scanned
	    				if (file instanceof lib3c_document) {
	    					continue;
	    				}

	    				// Use zip content for zip files
                        if (file.isZIP()) {
                            file = lib3c_file_create.create(file.getZipPath());
                        }

                        // Existing files are queued for scanning. A missing file instead has its
                        // MediaStore entry deleted.
                        if (file.exists()) {
                            // Add subfolders to the list we process
                            if (file.isDirectory() && !file.isLink()) {
                                // Exclude folders with .nomedia file in them
                                ilib3c_file nomedia = lib3c_file_helper.create(file.getPath(), ".nomedia");
                                if (!nomedia.exists()) {
                                    ilib3c_file subs[] = file.listFiles();
                                    if (subs != null)
                                        mFiles.addAll(Arrays.asList(subs));
                                } else {
                                    Log.d("3c.ui", "Found nomedia file " + file.getPath());
                                    // Also delete from Android content provider database if already added
                                    ilib3c_file df;
                                    // The "/%" suffix targets the entries below the folder, not
                                    // the folder itself.
                                    if (wrongPath)
                                        df = lib3c_file_create.create(file.getPath().replace(mountPath, externalPath) + "/%");
                                    else
                                        df = lib3c_file_create.create(file.getPath() + "/%");
                                    Log.d("3c.ui", "Deleting nomedia " + df.getPath());
                                    lib3c_files.deleteContentUri(mContext, df);
                                }
                            } else if (!mAdded.contains(file)) {
                                // Add the file to media scanner list
                                mAdded.add(file);
                            }
                        } else {
                            // Delete media entry of a deleted file
                            ilib3c_file f;
                            if (wrongPath)
                                f = lib3c_file_create.create(file.getPath().replace(mountPath, externalPath));
                            else
                                f = file;
                            Uri uri = lib3c_files.getContentUri(mContext, f);
                            if (uri != null) {
                                Log.d("3c.ui", "Deleting media file uri " + uri + " path " + f.getPath());
                                mContext.getContentResolver().delete(uri, null, null);
                            }
	    				}
	    			}
	    			
	    			// With nothing queued no onScanCompleted will arrive, so the disconnect
	    			// happens here.
	    			if (mAdded.size() != 0) {
	    			    // The lock is held until every file is queued. onScanCompleted therefore
	    			    // blocks and cannot shrink mAdded during this loop.
	    			    synchronized (mAdded) {
	    			        int size = mAdded.size();
	    			        Log.d("3c.ui", "Adding " + size + " media files to scan");
	    			        for (int i=0; i<size; i++) {
	    			    		if (mAtp != null) {
	    	    					mAtp.publishProgress2(size, i, null);
	    	    				}
	    			    		
	    			            Log.d("3c.ui", "Adding media path " + mAdded.get(i).getPath());
	    			            if (wrongPath)
	    			            	mMs.scanFile(mAdded.get(i).getPath().replace(mountPath, externalPath), null);
	    			            else
	    			            	mMs.scanFile(mAdded.get(i).getPath(), null);
	    			        }
	    			    }
	    			} else {
	                    Log.d("3c.ui", "Disconnecting from media scanner");
	                    mMs.disconnect();
	                    mAtp = null;
	                    // No scan to wait for: the callback is told now
	                    if (mCB != null)
	                        mCB.callBack(true, null);
	    			}
    			} catch (Exception e) {
    				Log.d("3c.ui", "Failed to scan media files", e);
    			}
			}
    	};
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d("3c.ui", "Got media file uri " + uri + " path " + path);

        synchronized (mAdded) {
            ilib3c_file f = lib3c_file_create.create(path);
            final String mountPath = lib3c_mount_info.getExternalStorageDirectory(mContext).getPath();
            final String externalPath = Environment.getExternalStorageDirectory().getPath();

            // Remove the corresponding file from the added list
            for (ilib3c_file file : mAdded) {
                // The scanner may report the "/storage/emulated/0" form of a path that was queued
                // as "/storage/emulated/legacy", so both forms are matched.
                if (file.equals(f) || file.getPath().equals(path) || file.getPath().equals(path.replace("/storage/emulated/0", "/storage/emulated/legacy"))
                        || file.getPath().replace(mountPath, externalPath).equals(path)) {
                    // Stopping right after the removal avoids continuing an iteration over a
                    // modified list.
                    mAdded.remove(file);
                    break;
                }
            }

            // And disconnect when the last file was scanned
            if (mAtp != null) {
                mAtp.publishProgress1(3, 2, mContext.getString(R.string.text_update_media));
                // With 10 files and 3 still pending, this reports 7 done.
                mAtp.publishProgress2(mFiles.size(), mFiles.size() - mAdded.size(), null);
            }
            // The last completion disconnects and hands the callback its uri. mCB is set only by
            // the single-path constructor.
            if (mAdded.size() == 0) {
                Log.d("3c.ui", "Disconnecting from media scanner");
                mMs.disconnect();
                mAtp = null;
                // Notify the callback
                if (mCB != null)
                    mCB.callBack(true, uri);
            } else {
                Log.d("3c.ui", "Media scanner remaining files " + mAdded.size());
            }
        }
    }
}
