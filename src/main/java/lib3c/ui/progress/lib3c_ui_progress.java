/*
 * Shows a non-dismissable progress dialog for work that runs in a bound progress service, and
 * mirrors the service's updates into it. onCreate reads the launch extras, builds the dialog with
 * createProgressDialog, fills it with setProgressDialog, then binds either the UI or the plain
 * service depending on EXTRA_UI. Once connected, ProgressConnection registers with MSG_START and
 * hands the service a reply Messenger backed by IncomingHandler. That handler copies each
 * MSG_UPDATE bundle into the activity's fields and redraws, or finishes the activity on
 * MSG_CANCEL. The dialog buttons and onPause send MSG_BACKGROUND or MSG_CANCEL back through the
 * same connection.
 */
package lib3c.ui.progress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lib3c.lib3c_strings;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.lib3c_ui;
import lib3c.ui.utils.lib3c_drawables;
import lib3c.ui.utils.lib3c_hue_drawables;
import lib3c.ui.utils.lib3c_store;
import lib3c.ui.utils.lib3c_ui_utils;
import lib3c.ui.widgets.lib3c_progress_bar;

public class lib3c_ui_progress extends Activity
{
    public static final String TAG = "3c.ui.progress";

    public static final String EXTRA_MSG = "ccc71.progress.msg";
    public static final String EXTRA_ICON = "ccc71.progress.icon";
    public static final String EXTRA_CANCELLABLE = "ccc71.progress.cancellable";
    public static final String EXTRA_INDETERMINATE = "ccc71.progress.indeterminate";
    public static final String EXTRA_UI = "ccc71.progress.ui";
    public static final String EXTRA_TYPE1 = "ccc71.progress.1.type";
    public static final String EXTRA_PRG1 = "ccc71.progress.1.progress";
    public static final String EXTRA_MAX1 = "ccc71.progress.1.max";
    public static final String EXTRA_TYPE2 = "ccc71.progress.2.type";
    public static final String EXTRA_PRG2 = "ccc71.progress.2.progress";
    public static final String EXTRA_MAX2 = "ccc71.progress.2.max";

    /**
     * Live progress activities, newest at index 0: added in onCreate and removed in onDestroy.
     */
    public static ArrayList<Activity> progress_activities = new ArrayList<>();

    private String progress_message;
    private int progress_icon;
    private boolean cancellable;
    private boolean indeterminate;
    private AlertDialog mProgressDialog;
    private String progress_title;
    private ProgressConnection mConnection;
    private int current_progress_icon;
    private int progress1;
    private int max1;
    // 1 = scalar count, 2 = kilobytes, 3 = megabytes
    private int progress1_type = 1;
    private int progress2;
    private int max2;
    private int progress2_type = 1;

    @Override
    protected void attachBaseContext(Context context) {
        // The locale has to be applied to the base context before super stores it, so that
        // resources resolve in the chosen language.
        super.attachBaseContext(lib3c_ui_utils.setLocale(context));
        lib3c_ui_utils.updateLocaleFix(this);
        lib3c_store.installSplit(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inserted at the front so that index 0 is always the most recently created instance.
        progress_activities.add(0, this);
        Log.d("3c.ui", "Progress activity, adding " + this + " total " + progress_activities.size());

        // Zero transition animations are used here and after every finish() in this class, so the
        // activity appears and vanishes without animation around the dialog.
        overridePendingTransition(0, 0);
        setContentView(R.layout.lib3c_activity_empty);

        Intent i = getIntent();

        progress_message = i.getStringExtra(EXTRA_MSG);
        progress_title = i.getStringExtra(Intent.EXTRA_TITLE);
        // The icon defaults to widget_label_clear, the same default that MSG_UPDATE falls back to.
        progress_icon = i.getIntExtra(EXTRA_ICON, R.drawable.widget_label_clear);
        cancellable = i.getBooleanExtra(EXTRA_CANCELLABLE, true);
        indeterminate = i.getBooleanExtra(EXTRA_INDETERMINATE, false);
        boolean ui = i.getBooleanExtra(EXTRA_UI, false);

        // The dialog must exist before setProgressDialog runs, because that method does nothing
        // while mProgressDialog is null.
        createProgressDialog();
        setProgressDialog();

        // The id comes from the "ccc71.background.activity_id" extra, or -1 when it is missing,
        // and is sent as arg1 of every message so the service can tell which activity is talking.
        mConnection = new ProgressConnection(this, getIntent().getIntExtra("ccc71.background.activity_id", -1));
        Intent service = new Intent();
        // The service is looked up in this app's own package; EXTRA_UI selects
        // lib3c_ui_progress_service instead of lib3c_progress_service.
        service.setComponent(new ComponentName(this.getPackageName(), ui?lib3c_ui_progress_service.class.getName():lib3c_progress_service.class.getName()));
        if (!getApplicationContext().bindService(service, mConnection, BIND_AUTO_CREATE)) {
            Log.w(TAG, "Failed to bind to progress service");
            finish();
            overridePendingTransition(0, 0);
            // Clearing the connection after a failed bind keeps onDestroy from unbinding and the
            // buttons from sending through it.
            mConnection = null;
        }
        Log.v(TAG, "Connecting to progress service on UI: " + ui);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        progress_activities.remove(this);
        Log.d("3c.ui", "Progress activity, removed " + this + " total " + progress_activities.size());
        
        // Unbind errors are swallowed so that teardown always goes on to dismiss the dialog.
        if (mConnection != null) {
            try {
                getApplicationContext().unbindService(mConnection);
            } catch (Exception ignored) {
            }
            mConnection = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Redraws the dialog from the current fields. It is called once at creation and again after
     * every MSG_UPDATE.
     */
    private void setProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.setTitle(progress_title);
            // Because && binds tighter than ||, the message is shown when it differs from the
            // title, or always when indeterminate; a null message then shows the title instead.
            if (progress_message != null && !progress_message.equals(progress_title) || indeterminate) {
                TextView message = mProgressDialog.findViewById(R.id.message);
                if (message != null) {
                    if (progress_message == null) {
                        message.setText(progress_title);
                    }
                    else {
                        message.setText(progress_message);
                    }
                    message.setVisibility(View.VISIBLE);
                }
            }
            else {
                View message = mProgressDialog.findViewById(R.id.message);
                if (message != null) {
                    message.setVisibility(View.GONE);
                }
            }

            lib3c_progress_bar progress = mProgressDialog.findViewById(R.id.progress1);
            progress.setMax(max1);
            progress.setProgress(progress1);

            TextView percent = mProgressDialog.findViewById(R.id.percent1);
            int pct = 0;
            // With a zero max the percentage stays 0; for example progress1 37 and max1 200 give
            // 3700 / 200 = 18%.
            if (max1 != 0) pct = (progress1 * 100) / max1;
            percent.setText(pct + "%");

            TextView count = mProgressDialog.findViewById(R.id.count1);
            switch (progress1_type) {
            case 2:
                count.setText(lib3c_strings.getAdvancedKb(progress1) + " / " + lib3c_strings.getAdvancedKb(max1));
                break;
            case 3:
                count.setText(lib3c_strings.getAdvancedMb(progress1) + " / " + lib3c_strings.getAdvancedMb(max1));
                break;
            case 1:
                count.setText(progress1 + " / "  + max1);
                break;
            }

            // The second bar is shown only when max2 is 2 or more, which also keeps the division
            // below away from zero.
            if (max2 > 1) {
                progress = mProgressDialog.findViewById(R.id.progress2);
                progress.setMax(max2);
                progress.setProgress(progress2);
                mProgressDialog.findViewById(R.id.ll_progress2).setVisibility(View.VISIBLE);

                percent = mProgressDialog.findViewById(R.id.percent2);
                pct = (progress2 * 100) / max2;
                percent.setText(pct + "%");

                count = mProgressDialog.findViewById(R.id.count2);
                switch (progress2_type) {
                case 2:
                    count.setText(lib3c_strings.getAdvancedKb(progress2) + " / " + lib3c_strings.getAdvancedKb(max2));
                    break;
                case 3:
                    count.setText(lib3c_strings.getAdvancedMb(progress2) + " / " + lib3c_strings.getAdvancedMb(max2));
                    break;
                case 1:
                    count.setText(progress2 + " / "  + max2);
                    break;
                }
            } else {
                mProgressDialog.findViewById(R.id.ll_progress2).setVisibility(View.GONE);
            }

            // The icon is only reapplied when it has changed. current_progress_icon starts at 0,
            // so the first call sets any non-zero icon.
            if (current_progress_icon != progress_icon) {
                View img = mProgressDialog.getWindow().getDecorView().findViewById(android.R.id.icon);
                // current_progress_icon is updated only when an AppCompatImageView is found, so
                // the change is tried again on the next update.
                if (img instanceof AppCompatImageView) {
                    if (lib3c_settings.getIconColorTheme()) {
                        if (lib3c_settings.getMaterialTheme()) {
                            lib3c_drawables.setTintDrawable((AppCompatImageView) img,
                                    lib3c_ui_utils.getHoloIcon(getApplicationContext(), progress_icon));
                        } else {
                            lib3c_hue_drawables.setHueDrawable(getApplicationContext(), (AppCompatImageView) img,
                                    progress_icon);
                        }
                    } else if (lib3c_settings.getMaterialTheme()) {
                        ((AppCompatImageView) img).setImageResource(lib3c_ui_utils.getHoloIcon(getApplicationContext(), progress_icon));
                    } else {
                        ((AppCompatImageView) img).setImageResource(progress_icon);
                    }
                    current_progress_icon = progress_icon;
                }
            }
        }
    }

    /**
     * Builds and shows the dialog in one of two modes. Indeterminate mode shows a spinner with the
     * title in the message area, and has no title bar, first bar or background button. Determinate
     * mode shows the title with a "preparing" message until the first update, and adds a button
     * that sends the work to the background.
     */
    private void createProgressDialog() {
        if (isFinishing()) {
            Log.e(TAG, "Activity already finishing!!!");
            return;
        }
        // The theme is set before inflating so that the dialog layout picks up the activity style.
        setTheme(lib3c_ui_utils.getActivityStyle());

        View layout = this.getLayoutInflater().inflate(R.layout.lib3c_progress_dialog, null, false);
        layout.findViewById(R.id.ll_progress2).setVisibility(View.GONE);

        int icon = progress_icon;
        if (lib3c_settings.getMaterialTheme()) {
            icon = lib3c_ui_utils.getHoloIcon(getApplicationContext(), icon);
        }
        Log.v(TAG, "Opening progress dialog with icon " + icon);

        // Creating and Building the Dialog 
        AlertDialog.Builder builder = lib3c_ui.createStyledDialogBuilder(this)
                .setIcon(icon == 0 ? R.drawable.empty : icon)
                .setView(layout)
                .setCancelable(false);

        if (indeterminate) {
            layout.findViewById(R.id.spinner).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.message)).setText(progress_title);
            layout.findViewById(R.id.ll_progress1).setVisibility(View.GONE);
        }
        else {
            builder.setTitle(progress_title);
            ((TextView)layout.findViewById(R.id.message)).setText(R.string.text_preparing);

            builder.setPositiveButton(getString(R.string.text_op_background), (dialog, which) ->
            {
                // The dialog is dismissed before finish() so that no window outlives the activity.
                // The message can still be sent afterwards because mConnection stays set until
                // onDestroy.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                finish();
                overridePendingTransition(0, 0);
                if (mConnection != null)
                    mConnection.sendMessage(lib3c_progress_service.MSG_BACKGROUND);
            });
        }

        if (cancellable) {
            builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                finish();
                overridePendingTransition(0, 0);
                if (mConnection != null)
                    mConnection.sendMessage(lib3c_progress_service.MSG_CANCEL);
            });
        }

        // show it
        try {
            // If showing fails, the activity closes and the service is asked to carry on in the
            // background, so the work is not cancelled.
            mProgressDialog = builder.show();

            Button btn = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (btn != null) {
                btn.setTextColor(lib3c_settings.getUsageColor());
            }
            btn = mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (btn != null) {
                btn.setTextColor(lib3c_settings.getUsageColor());
            }
        } catch (Exception e) {
            finish();
            overridePendingTransition(0, 0);
            if (mConnection != null)
                mConnection.sendMessage(lib3c_progress_service.MSG_BACKGROUND);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // We may be done or just to background, depends where we've been launched
        if (!indeterminate && cancellable && mProgressDialog != null) {
            // Started with FLAG_ACTIVITY_NEW_TASK, the activity closes on pause and the work moves
            // to the background; otherwise it stays alive in its task. This applies only to
            // determinate, cancellable dialogs that are still shown.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
                Log.d("3c.ui", "Progress activity, removing as new task " + this + " total " + progress_activities.size());
                finish();
                overridePendingTransition(0, 0);
                if (mConnection != null)
                    mConnection.sendMessage(lib3c_progress_service.MSG_BACKGROUND);
            } else {
                Log.d("3c.ui", "Progress activity, keeping as standard task " + this + " total " + progress_activities.size());
            }
        }
    }

    /**
     * Back presses are ignored on purpose.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Handles the service's replies on the main looper, so the view updates in setProgressDialog
     * run on the UI thread.
     */
    private static class IncomingHandler extends Handler {
        /**
         * The weak reference stops a queued reply from keeping a destroyed activity in memory.
         */
        WeakReference<lib3c_ui_progress> wr;

        IncomingHandler(lib3c_ui_progress activity) {
            super(Looper.getMainLooper());
            wr = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            lib3c_ui_progress activity = wr.get();
            // Messages that arrive after the activity is gone or finishing are dropped.
            if (activity == null || activity.isFinishing()) return;
            switch (msg.what) {
                case lib3c_progress_service.MSG_CANCEL:
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                    break;

                case lib3c_progress_service.MSG_UPDATE:
                    Bundle bundle = msg.getData();
                    String str = bundle.getString(EXTRA_MSG);
                    if (str != null)
                        activity.progress_message = str;
                    str = bundle.getString(Intent.EXTRA_TITLE);
                    if (str != null)
                        activity.progress_title = str;
                    activity.progress_icon = bundle.getInt(EXTRA_ICON, R.drawable.widget_label_clear);

                    // Each missing progress, max or type key keeps its previous value, so the
                    // service may send only the fields that changed.
                    activity.progress1 = bundle.getInt(EXTRA_PRG1, activity.progress1);
                    activity.max1 = bundle.getInt(EXTRA_MAX1, activity.max1);
                    activity.progress1_type = bundle.getInt(EXTRA_TYPE1, activity.progress1_type);

                    activity.progress2 = bundle.getInt(EXTRA_PRG2, activity.progress2);
                    activity.max2 = bundle.getInt(EXTRA_MAX2, activity.max2);
                    activity.progress2_type = bundle.getInt(EXTRA_TYPE2, activity.progress2_type);

                    activity.setProgressDialog();
                    break;
            }
        }
    }

    /**
     * Owns the Messenger pair for talking to the progress service. Its outgoing Messenger exists
     * only while the service is connected.
     */
    private static class ProgressConnection implements ServiceConnection {
        WeakReference<lib3c_ui_progress> wr;
        /**
         * Messenger used to talk to the service, null while not connected.
         */
        Messenger mService = null;
        /**
         * Created on first send and then reused, so the service always replies to the same
         * handler.
         */
        Messenger mServiceReply = null;
        int activity_id;
    
        ProgressConnection(lib3c_ui_progress activity, int activity_id) {
            wr = new WeakReference<>(activity);
            this.activity_id = activity_id;
        }
    
        /**
         * Sets the reply Messenger unless the caller already set one. A message sent while
         * mService is null, for example a button press before the connection completes, is
         * silently dropped.
         */
        void sendMessage(Message msg) {
            if (msg.replyTo == null) {
                // Create the reply handler
                if (mServiceReply == null)
                    mServiceReply = new Messenger(new IncomingHandler(wr.get()));
                msg.replyTo = mServiceReply;
            }
            try {
                if (mService != null)
                    mService.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not send message to progress service", e);
            }
        }
    
        void sendMessage(int what) {
            // Message.obtain takes the message from the shared pool instead of allocating a new
            // one.
            Message msg = Message.obtain(null, what);
            msg.arg1 = activity_id;
            
            sendMessage(msg);
        }
    
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "Connected to progress service" + className);
            mService = new Messenger(service);
            
            // immediately register with the service
            sendMessage(lib3c_progress_service.MSG_START);
        }
    
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "Disconnected from progress service" + className);
            mService = null;
            
            lib3c_ui_progress activity = wr.get();
            // Without a service the dialog has nothing left to show, so the activity closes.
            if (activity != null)
                activity.finish();
        }
    }
}
