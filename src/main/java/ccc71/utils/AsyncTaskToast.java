package ccc71.utils;

import android.content.Context;
import android.widget.Toast;

import lib3c.os.lib3c_task;

/**
 * Background task whose doInBackground can show toasts: showToast hands the text to the main
 * thread through the task's progress.
 */
public abstract class AsyncTaskToast extends lib3c_task<Void, String, Void> {
	private final Context context;

	public AsyncTaskToast(Context ctx) {
		// The application context lets a running task avoid holding an activity that may already
		// be finished.
		context = ctx.getApplicationContext();
	}

	public void showToast(String text) {
		publishProgress(text);
	}

	@Override
	protected void onProgressUpdate(String... texts) {
		// This runs on the main thread, where toasts have to be shown. showToast passes one text
		// per call.
		Toast.makeText(context, texts[0], Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPostExecute(Void result) {
	}
}
