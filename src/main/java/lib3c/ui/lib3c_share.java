package lib3c.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Every overload builds the same ACTION_SEND chooser. The Activity, framework Fragment and
 * AndroidX Fragment versions differ only in who receives the result for req_code and in how a
 * launch failure is handled.
 */
public class lib3c_share {

    /**
     * Share certain data with third-party apps
     * 
     * @param a - activity for callbacks
     * @param file - file to share
     * @param req_code - request code for the share intent
     */
    public void shareData(Activity a, Uri file, int req_code) {
        shareData(a, file, null, null, req_code);
    }

    /**
     * Share certain data with third-party apps
     * 
     * @param a - activity for callbacks
     * @param file - file to share
     * @param subject - subject  
     * @param body - body
     * @param req_code - request code for the share intent
     */
    public void shareData(Activity a, Uri file, String subject, String body, int req_code) {
    	// initiate ACTION_SEND intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Any non-null file is announced as a ZIP whatever its real format. Without a file the
        // share is plain text.
        if (file != null)
        	shareIntent.setType("application/zip");
        else
        	shareIntent.setType("text/plain");
        // The stream extra is put even when file is null. A null subject falls back to the
        // share-using text formatted with the app name.
        shareIntent.putExtra(Intent.EXTRA_STREAM, file);
        // add subject
        if (subject != null)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        else
        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.text_share_using, a.getString(R.string.app_name)));
        // Add body
        if (body != null) {
            // Without a body, no text extra is added.
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        }
        
        // initiate share chooser
        Intent share = Intent.createChooser(shareIntent, a.getString(R.string.text_share_with));
        // A failure to start the chooser is only logged here, so the activity gets no result for
        // req_code.
        try {
        	a.startActivityForResult(share, req_code);
        } catch (Exception e) {
        	Log.e("3c.ui", "Failed to share data", e);
        }
    }
    
    /**
     * Share certain data with third-party apps
     * 
     * @param f - fragment for callbacks
     * @param file - file to share
     * @param req_code - request code for the share intent
     */
    public void shareData(Fragment f, Uri file, int req_code) {
        shareData(f, file, null, null, req_code);
    }

    /**
     * Share certain data with third-party apps
     * 
     * @param f - fragment for callbacks
     * @param file - file to share
     * @param subject - subject  
     * @param body - body
     * @param req_code - request code for the share intent
     */
    public void shareData(Fragment f, Uri file, String subject, String body, int req_code) {
    	// initiate ACTION_SEND intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The fragment must be attached, because getString and startActivityForResult need its
        // host.
        if (file != null)
        	shareIntent.setType("application/zip");
        else
        	shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, file);
        // add subject
        if (subject != null)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        else
        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, f.getString(R.string.text_share_using, f.getString(R.string.app_name)));
        // Add body
        if (body != null)
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        
        // initiate share chooser
        Intent share = Intent.createChooser(shareIntent, f.getString(R.string.text_share_with));
        // Exceptions from starting the chooser propagate to the caller.
        f.startActivityForResult(share, req_code);
    }
    
    /**
     * Share certain data with third-party apps
     * 
     * @param f - fragment for callbacks
     * @param file - file to share
     * @param req_code - request code for the share intent
     */
    public void shareData(androidx.fragment.app.Fragment f, Uri file, int req_code) {
        shareData(f, file, null, null, req_code);
    }

    /**
     * Share certain data with third-party apps
     * 
     * @param f - fragment for callbacks
     * @param file - file to share
     * @param subject - subject  
     * @param body - body
     * @param req_code - request code for the share intent
     */
    public void shareData(androidx.fragment.app.Fragment f, Uri file, String subject, String body, int req_code) {
    	// initiate ACTION_SEND intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The fragment must be attached, because getString and startActivityForResult need its
        // host.
        if (file != null)
        	shareIntent.setType("application/zip");
        else
        	shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, file);
        // add subject
        if (subject != null)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        else
        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, f.getString(R.string.text_share_using, f.getString(R.string.app_name)));
        // Add body
        if (body != null)
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        
        // initiate share chooser
        Intent share = Intent.createChooser(shareIntent, f.getString(R.string.text_share_with));
        // Exceptions from starting the chooser propagate to the caller.
        f.startActivityForResult(share, req_code);
    }
}
