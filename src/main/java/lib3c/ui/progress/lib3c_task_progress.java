package lib3c.ui.progress;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;

import lib3c.lib3c_2;
import lib3c.os.ilib3c_task_progress;
import lib3c.os.lib3c_android;
import lib3c.os.lib3c_task;
import lib3c.ui.R;

/**
 * Wraps a background job with a progress dialog when started from an activity, or with a
 * notification otherwise. Progress must be published through publishProgress1, publishProgress2 or
 * publishUserProgress so that onProgressUpdate can route it.
 */
public abstract class lib3c_task_progress extends lib3c_task<Void, Object, Void> implements ilib3c_task_progress {
    protected Activity activity;
    protected Context context;
    private final lib3c_progress_service progress_service;
    private final boolean fromUI;
    protected String progress_title;
    protected int progress_icon;
    private String message;
    private int backgroundId = 0;
    private int max1;
    private int progress1;
    private final int UPDATE_USER_MSG = 0;
    private final int UPDATE_TYPE_MSG1 = 1;
    private final int UPDATE_TYPE_MSG2 = 2;
    private final int UPDATE_TYPE_CONFIRM = 3;
    /**
     * The values 1 here are what the dialog receives as the default bar type until a setter
     * changes it.
     */
    private int progress1_type = 1;
    private int progress2_type = 1;
    private int progress2;
    private int max2;
    private final boolean indeterminate;
    private final boolean cancellable;
    private boolean secondary = false;

    public lib3c_task_progress(Object activity, String progress_title, int progress_icon) {
        this(activity, progress_title, progress_icon, false, true);
    }

    protected lib3c_task_progress(Object activity, int progress_title, int progress_icon, boolean indeterminate, boolean cancellable) {
        // This constructor requires activity to be a Context in order to resolve the string
        // resource, otherwise the cast throws.
        this(activity, ((Context)activity).getString(progress_title), progress_icon, indeterminate, cancellable);
    }

    public lib3c_task_progress(Object context, String progress_title, int progress_icon, boolean indeterminate) {
        this(context, progress_title, progress_icon, indeterminate, true);
    }

    public lib3c_task_progress(Object context, String progress_title, int progress_icon, boolean indeterminate, boolean cancellable) {
        this.indeterminate = indeterminate;
        this.cancellable = cancellable;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            this.context = (Activity) context;
        } else if (context instanceof Fragment) {
            Fragment fragment = (Fragment) context;
            this.activity = fragment.getActivity();
            if (this.activity != null) {
                this.context = this.activity.getApplicationContext();
            } else {
                this.context = fragment.getContext();
            }
        } else {
            this.activity = null;
            // Any other object must be a Context, or this cast throws ClassCastException.
            this.context = (Context) context;
        }

        // From UI if not a service
        fromUI = lib3c_2.isUI(this.context);
        if (fromUI) {
            progress_service = new lib3c_ui_progress_service();
        } else {
            progress_service = new lib3c_progress_service();
        }
        Log.v("3c.ui.progress", "Running async task from UI: " + fromUI + " (" + this.context.getApplicationInfo().processName + ")");
        
        // Title and icon
        this.progress_title = progress_title;
        // An icon value of 0 is replaced so that the notification always gets a valid drawable.
        if (progress_icon == 0) this.progress_icon = R.drawable.empty;
        else this.progress_icon = progress_icon;
    }
    
    /**
    *
    * Publish progress override of AsyncTask methods - not allowed anymore
    *
    * @param values the values to publish to UI
    */
    @Override
    public final void publishProgress(Object... values) {
        Log.w("3c.ui.progress", "Should not use publishProgress from here!", new Exception());
        super.publishProgress(values);
    }

    /**
     * Set this task as secondary for measuring individual task progress percentage
     *
     * @param value true or false
     * @return this object to allow call chaining
     */
    public lib3c_task_progress setSecondary(boolean value) {
        secondary = value;
        return this;
    }

    /**
     * Check if this task is secondary
     *
     * @return true if this is a secondary task
     */
    @Override
    public boolean isSecondary() {
        return secondary;
    }

    /**
     * Set progress1 type
     *
     * @param type the type of progress1
     */
    @Override
    public void setProgress1Type(int type) {
        progress1_type = type;
    }

    /**
     * Set progress2 type
     *
     * @param type the type of progress2
     */
    @Override
    public void setProgress2Type(int type) {
        progress2_type = type;
    }

    /**
     * Publish anything to UI - it will be sent to onUserUpdate()
     * @param values the values to be sent to onUserUpdate()
     */
    public void publishUserProgress(Object... values) {
        // The values array is wrapped as a single element at message[1], so onProgressUpdate
        // unwraps it with a cast to Object[].
        super.publishProgress(UPDATE_USER_MSG, values);
    }
    @Override
    public void publishProgress1(int max, int progress, String message) {
        super.publishProgress(UPDATE_TYPE_MSG1, max, progress, message);
    }
    @Override
    public void publishProgress2(int max, int progress, String message) {
        super.publishProgress(UPDATE_TYPE_MSG2, max, progress, message);
    }

    protected boolean isBackground() {
        // A task counts as background unless it was started from the UI with a live, not-finishing
        // activity.
        return (fromUI && activity != null && !activity.isFinishing()) ? false : true;
    }

    public void setTitle(String title) {
        progress_title = title;
    }

    public void setIcon(@DrawableRes int res) {
        progress_icon = res;
    }

    /**
     * Confirm a message from the UI thread. Goes into onConfirmMessage() as argument.
     *
     * @param message to send to UI
     */
    public Object confirmMessage(Object message) {
        // Blocks the worker thread until onConfirmMessage or setReply runs on the UI thread. It
        // must never be called on the main thread, or it waits forever. reply and reply_set are
        // volatile, so the reply set on the UI thread is visible here.
        reply_set = false;

        // If running from the UI, the service should have an activity...
        if (fromUI) {
            // Check if we have any activities
            Log.d("3c.ui", "Confirmation with activities: " + lib3c_ui_progress.progress_activities.size());
            // Waits up to about 500 ms, in 10 steps of 50 ms, for the progress dialog to register
            // before the question is sent.
            int retries = 10;
            while (lib3c_ui_progress.progress_activities.size() == 0 && retries-- > 0) {
                SystemClock.sleep(50);
            }
            Log.d("3c.ui", "Confirmation with activities: " + lib3c_ui_progress.progress_activities.size());
        }
        super.publishProgress(UPDATE_TYPE_CONFIRM, message);
        while (reply_set == false) SystemClock.sleep(100);
        return reply;
    }

    private volatile Object reply;
    private volatile boolean reply_set;

    public void setReply(Object reply) {
        this.reply   = reply;
        this.reply_set = true;
    }


    protected abstract void doInBackground();
    
    

    /**
     * Background processing of task, runs doInBackground() on background thread
     *
     * @param dummy variable not used
     * @return nothing
     */
    @Override
    protected Void doInBackground(Void... dummy) {
        // Wake-up lock
        PowerManager.WakeLock wake_lock = null;
        // The wake lock is optional. Without the permission, the task runs without one.
        if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wake_lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "3c:tasks");
            wake_lock.acquire();
        }
        Log.v("3c.ui.progress", "Acquired wakelock " + wake_lock);

        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        try {
            doInBackground();
        } catch (Throwable e) {
            lib3c_android.logThrowable(e);
        }

        if (wake_lock != null) {
            wake_lock.release();
            Log.v("3c.ui.progress", "Released wakelock " + wake_lock);
        }

        return null;
    }
    
    /**
     * User code for processing of a message sent from the user during execution in doInBackground()
     * Only called when we're running from the UI
     *
     * @param context the current UI activity
     * @param data the value sent by the UI, returned by a call to confirmMessage()
     */
    protected void onConfirmMessage(Activity context, Object data) {
        // Overrides must call setReply, otherwise confirmMessage never returns.
        setReply(null); // Default behavior is to return nothing
    }

    /**
     * Method called before the background operation starts, in the UI context
     */
    @Override
    protected void onPreExecute() {
        backgroundId = progress_service.StartService(this, activity != null ? activity : context, progress_title,
                message, progress_icon, 0, indeterminate, cancellable, activity != null);

        super.onPreExecute();
    }

    /**
     * Method called after the background operation stopped, in the UI context
     */
    @Override
    protected void onPostExecute(Void dummy) {
        if (backgroundId != 0) {
            progress_service.StopService(context, backgroundId);
            backgroundId = 0;
        }
    }

    @Override
    protected void onCancelled() {
        Log.d("3c.ui.progress", "ccc71_task_progress.onCancelled()");
        if (backgroundId != 0) {
            progress_service.StopService(context, backgroundId);
            // This -1 is non-zero, so a later onPostExecute or confirm would call StopService
            // again. With that id, the call finds no match and does nothing.
            backgroundId = -1;
        }
    }

    /**
     * User code for processing of a progress update sent during execution in doInBackground()
     *
     * @param public_data the values passed to publishUserProgress()
     */
    protected void onUserUpdate(Object... public_data) {
    }

    /**
     * Processing of a progress update sent during execution in doInBackground()
     */
    @Override
    protected final void onProgressUpdate(Object... message) {
        // first make sure it's an update type
        if (!(message [ 0 ] instanceof Integer)) {
            // Anything not tagged with an Integer came from the plain publishProgress and is
            // ignored.
            return;
        }
        
        switch ((int) message[ 0 ]) {
            case UPDATE_USER_MSG:
                onUserUpdate((Object[]) message[1]);
                break;
            case UPDATE_TYPE_MSG1:
                max1 = (int) message[1];
                progress1 = (int) message[2];
                String msg = ((String) message[3]);
                if (msg != null) this.message = msg;
                updateBackgroundProgress();
                break;
            case UPDATE_TYPE_MSG2:
                max2 = (int) message[1];
                progress2 = (int) message[2];
                msg = ((String) message[3]);
                if (msg != null) this.message = msg;
                updateBackgroundProgress();
                break;
            case UPDATE_TYPE_CONFIRM:
                // The confirmation can only be answered through a dialog. Without one, the worker
                // gets null so that it does not block.
                if (fromUI && lib3c_ui_progress.progress_activities.size() != 0) {
                    onConfirmMessage(lib3c_ui_progress.progress_activities.get(0), message[1]);
                } else {
                    Log.w("3c.ui.progress", "Confirmation message should not be asked from background services: " + fromUI + " / " + lib3c_ui_progress.progress_activities.size());
                    setReply(null);
                }
                // A cancel requested while the confirmation was pending stops the progress entry
                // here.
                if (isCancelled() && backgroundId != 0) {
                    progress_service.StopService(context, backgroundId);
                    backgroundId = 0;
                }
        }
    }

    private void updateBackgroundProgress() {
        // Update the notification icon, and dialog if open
        if (backgroundId != 0) {
            progress_service.UpdateService(context, backgroundId, progress_title, message, progress_icon,
                    progress1, max1, progress1_type, progress2, max2, progress2_type);
        }
    }
}
