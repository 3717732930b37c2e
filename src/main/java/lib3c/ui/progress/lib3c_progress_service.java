/*
 * Keeps a process-wide list of running progress tasks and shows each one either as a progress
 * dialog or as the service's single foreground notification. StartService, UpdateService and
 * StopService work only on the static list and on intents. They can therefore be called on any
 * instance, and they start or stop the service so that onStartCommand rebuilds the notification
 * from the list. A bound dialog talks to the service through a Messenger: MSG_START attaches it to
 * a task, MSG_CANCEL cancels the task and MSG_BACKGROUND hands the task back to the notification.
 * The service sends MSG_UPDATE and MSG_CANCEL to the dialog. A task's id is the hashCode of its
 * BackgroundActivity entry, and every one of these calls must pass that id.
 */
package lib3c.ui.progress;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.ArrayList;
import java.util.Date;

import lib3c.lib3c_2;
import lib3c.lib3c_strings;
import lib3c.lib3c_utils;
import lib3c.os.lib3c_task;
import lib3c.ui.R;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_progress_service extends Service {
    /**
     * Shared by every service instance in the process, so tasks started through different
     * instances share one list. Index 0 is always the most recently started task, which the
     * message handler treats as the one a dialog without a task id belongs to. All access goes
     * through synchronized blocks on this list.
     */
    final static ArrayList<BackgroundActivity> activities = new ArrayList<>();
    /**
     * Created on the first bind and shared by all bound dialogs; onUnbind clears it, and onDestroy
     * only logs a warning if it is still set.
     */
    Messenger mMessenger;

    /**
     * Every intent this class builds targets this class, so a subclass overrides it to have its
     * own service started, stopped and reopened instead.
     */
    protected Class<?> getServiceClass() {
        return lib3c_progress_service.class;
    }

    /**
     * Message codes used with the dialog: MSG_START, MSG_CANCEL and MSG_BACKGROUND arrive from it,
     * while MSG_UPDATE and MSG_CANCEL are sent to it.
     */
    public final static int MSG_START = 0;
    public final static int MSG_CANCEL = 1;
    public final static int MSG_BACKGROUND = 2;
    public final static int MSG_UPDATE = 3;
    /**
     * All tasks share this one notification id, so each startForeground call replaces whatever
     * notification was shown before.
     */
    public static final int ID_NOTIFICATION_UI_BACKGROUND = 4;

    /**
     * Extra under which the notification's content intent carries the task id of the task it
     * shows.
     */
    public final static String ACTIVITY_ID    = "ccc71.background.activity_id";

    /**
     * Registers a new task entry and returns its id for later UpdateService and StopService calls.
     * The entry starts with no messenger, so when show_dialog is true the notification skips it
     * and only the launched dialog shows it; otherwise it becomes the newest candidate for the
     * notification.
     */
    public int StartService(lib3c_task_progress asyncTask, Context context, String title, String message, int icon,
                            int backgroundProgress, boolean indeterminate, boolean cancellable, boolean show_dialog) {
        Log.i("3c.lib", "lib3c_progress_service - start notification " + context + " / " + title + " / " + show_dialog);
        synchronized (activities) {
            BackgroundActivity activity = new BackgroundActivity();
            activities.add(0, activity);
            Log.i("3c.lib", "lib3c_progress_service - added activity id " + activity.hashCode() + " to " + activities + " - (" + activities.size() + ")");

            activity.asyncTask = asyncTask;

            activity.message = message;
            activity.title = title;
            activity.icon = icon;
            activity.cancellable = cancellable;
            activity.indeterminate = indeterminate;
            activity.backgroundProgress = backgroundProgress;
            activity.showDialog = show_dialog;
            activity.start_time = new Date();

            // Start the service
            Intent service = new Intent(context.getApplicationContext(), getServiceClass());
            // The start request runs onStartCommand, which rebuilds the notification from the list
            // that now holds this entry.
            lib3c_utils.startService(context, service);

            Log.i("3c.lib", "lib3c_progress_service - started id " + activity.hashCode() + " " + title + " show UI " + activity.showDialog);

            // fire the notification or the dialog
            if (activity.showDialog) {
                Intent uiStart = new Intent(context, lib3c_ui_progress.class);

                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity, such as a service or the application context.
                if (!(context instanceof Activity)) {
                    uiStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                uiStart.putExtra("ccc71.progress.cancellable", cancellable);
                uiStart.putExtra("ccc71.progress.icon", icon);
                uiStart.putExtra(Intent.EXTRA_TITLE, title);
                uiStart.putExtra("ccc71.progress.msg", message);
                uiStart.putExtra("ccc71.progress.ui", isServiceUI());
                uiStart.putExtra("ccc71.progress.indeterminate", indeterminate);

                // Fire the UI
                context.startActivity(uiStart);

                // Notification is now updated in utility threads
            }

            return activity.hashCode();
        }
    }

    /**
     * Removes the entry with the given id; an empty list or an unknown id does nothing. A task
     * with an attached dialog gets MSG_CANCEL so the dialog closes. Removing the last entry stops
     * the service, and in the notification branch a remaining entry instead gets a restart so the
     * notification moves on to the next task.
     */
    public void StopService(Context context, int id) {
        synchronized (activities) {
            int len = activities.size();
            if (len == 0) return;
            for (int i = 0; i < len; i++) {
                BackgroundActivity activity = activities.get(i);
                if (activity.hashCode() != id) continue;
                activities.remove(i);
                // len now counts the remaining entries, which decides below whether the service is
                // stopped; the break right after means the shifted indices are never read.
                len--;
                if (activity.showDialog && activity.messenger != null) {
                    Log.i("3c.lib", "lib3c_progress_service - stop dialog id " + activity.hashCode() + " " + activity.title);
                    sendCancel(activity);
                    if (len == 0) {
                        // Stop the service
                        Intent service = new Intent(context.getApplicationContext(), getServiceClass());
                        context.getApplicationContext().stopService(service);
                    }
                } else {
                    Log.i("3c.lib", "lib3c_progress_service - stop notification id " + activity.hashCode() + " " + activity.title + " - remaining " + len);
                    if (len == 0) {
                        // Stop the service
                        Intent service = new Intent(context.getApplicationContext(), getServiceClass());
                        context.getApplicationContext().stopService(service);
                    } else {
                        Intent service = new Intent(context.getApplicationContext(), getServiceClass());
                        lib3c_utils.startService(context, service);
                    }
                }
                break;
            }
        }
    }

    /**
     * Stores both progress bars for the dialog and derives the notification percentage. Bar 2 wins
     * when its max is above 1, for example progress2 3 of max2 10 gives 30. Otherwise bar 1 is
     * used, so 50 of 200 gives 25, and both maxima zero gives 100. A max2 of exactly 1 is ignored
     * in favour of bar 1.
     */
    public void UpdateService(Context context, int id, String title, String message, int icon, int progress1, int max1, int type1, int progress2, int max2, int type2) {
        synchronized (activities) {
            int len = activities.size();
            if (len == 0) return;
            for (int i = 0; i < len; i++) {
                BackgroundActivity activity = activities.get(i);
                if (activity.hashCode() != id) continue;
                activity.progress1 = progress1;
                activity.max1 = max1;
                activity.type1 = type1;
                activity.progress2 = progress2;
                activity.max2 = max2;
                activity.type2 = type2;
                if (activity.showDialog) {
                    activity.message = message;
                    activity.icon = icon;
                    // A null title keeps the title already stored.
                    if (title != null) {
                        activity.title = title;
                    }

                    sendUpdate(activity);
                }

                // fire the notification
                int new_progress;
                if (max2 > 1) {
                    new_progress = (progress2 * 100) / max2;
                } else if (max1 != 0) {
                    new_progress = (progress1 * 100) / max1;
                } else {
                    new_progress = 100;
                }
                // Restarts the service only when something shown in the notification changed, so
                // repeated updates with the same percentage don't rebuild it. For dialog tasks the
                // message, icon and title were already copied above, so in practice only the
                // percentage can trigger this; a null title with a stored title also counts as a
                // change.
                if (activity.backgroundProgress != new_progress ||
                    (activity.title != null && !activity.title.equals(title)) ||
                    (activity.message != null && !activity.message.equals(message)) ||
                    activity.icon != icon) {
                    activity.message = message;
                    activity.icon = icon;
                    activity.backgroundProgress = new_progress;
                    if (title != null) {
                        activity.title = title;
                    }

                    // fire the notification or the dialog
                    Intent service = new Intent(context.getApplicationContext(), getServiceClass());
                    lib3c_utils.startService(context, service);
                }
                break;
            }
        }
    }

    /**
     * Every start request, from the public methods or from the message handler, comes through here
     * and refreshes the notification; START_STICKY asks the system to recreate the service if it
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if context is proper or not (FC prevention)
        lib3c_2.checkAppContext(this);

        addBackgroundNotification();
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("3c.lib", "lib3c_progress_service terminated");

        if (mMessenger != null) {
            Log.w("3c.lib", "A client is still bound to the service!");
        }

        // Passing true removes the foreground notification together with the foreground state.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("3c.lib", "onBind(" + intent + ")");

        // The handler receives the runtime class, so a subclass can stop its own service when no
        // task is left.
        if (mMessenger == null) {
            mMessenger = new Messenger(new IncomingHandler(this, this.getClass()));
        }
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("3c.lib", "onUnbind(" + intent + ")");

        // Returning false below means a later bind goes through onBind again rather than onRebind,
        // which recreates the messenger dropped here.
        mMessenger = null;

        // Stop the service if we have no more input sessions
        synchronized (activities) {
            if (activities.size() == 0) {
                stopSelf();
            }

        }
        return false;
    }

    /**
     * Holds only the application context and the service class rather than the service itself. It
     * runs on the main looper, so dialog messages are handled on the main thread.
     */
    static private class IncomingHandler extends Handler {
        Context context;
        Class<?> svc;

        IncomingHandler(Context context, Class<?> svc) {
            super(Looper.getMainLooper());
            this.context = context.getApplicationContext();
            this.svc = svc;
        }

        @Override
        public void handleMessage(Message msg) {
            BackgroundActivity activity = null;

            synchronized (activities) {
                if (msg.arg1 == -1) {
                    // A dialog that was not opened from a notification carries no task id, so its
                    // messages apply to the newest task.
                    if (activities.size() != 0) activity = activities.get(0);
                } else {
                    // A dialog reopened from a notification carries its task's id.
                    for (BackgroundActivity task : activities) {
                        if (task.hashCode() == msg.arg1) activity = task;
                    }
                }
            }

            // No task matches the message, so the sender is told to cancel and closes its dialog;
            // the service also stops if the list is empty.
            if (activity == null) {
                Log.i("3c.lib", "lib3c_progress_service - message from unbound client, cancelling");
                try {
                    Message response_message = Message.obtain(null, MSG_CANCEL);
                    msg.replyTo.send(response_message);
                } catch (RemoteException e) {
                    Log.w("3c.lib", "lib3c_progress_service - failed to  send cancel message to unbound client", e);
                }

                // Stop the service if we have no more input sessions
                if (activities.size() == 0) {
                    context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), svc));
                }

                return;
            }

            switch (msg.what) {
                case MSG_START:
                    Log.i("3c.lib", "lib3c_progress_service - dialog opened id " + activity.hashCode() + " " + activity.title);
                    // Remembering the dialog's messenger and marking showDialog makes the
                    // notification skip this task, and the immediate sendUpdate fills the new
                    // dialog with the current state.
                    activity.messenger = msg.replyTo;
                    activity.showDialog = true;
                    sendUpdate(activity);

                    // Because dialog has opened the notification is not shown
                    Intent service = new Intent(context.getApplicationContext(), svc);
                    lib3c_utils.startService(context, service);
                    break;
                case MSG_CANCEL:
                    Log.i("3c.lib", "lib3c_progress_service - dialog cancelled id " + activity.hashCode() + " " + activity.title);
                    activity.messenger = null;
                    // Only the task is asked to cancel; its entry stays in the list until
                    // StopService is called with its id.
                    activity.asyncTask.cancel(false);
                    break;
                case MSG_BACKGROUND:
                    Log.i("3c.lib", "lib3c_progress_service - dialog dismissed id " + activity.hashCode() + " " + activity.title);
                    // Clearing both the messenger and showDialog makes the task eligible for the
                    // notification again, which the service restart below then shows.
                    activity.messenger = null;
                    activity.showDialog = false;

                    // now the ui is no longer showing start the notification...
                    // the service will already be running, so we just need to send the refresh request
                    service = new Intent(context.getApplicationContext(), svc);
                    lib3c_utils.startService(context, service);
                    break;
                default:
                    Log.e("3c.lib", "lib3c_progress_service - unknown message id " + activity.hashCode() + " " + activity.title);
                    break;
            }
        }
    }

    /**
     * Builds the notification for one task with a 0-100 progress bar and a count badge when more
     * than one task exists. Tapping it reopens the dialog for that task through ACTIVITY_ID and
     * the action "background". Request code 1 with FLAG_UPDATE_CURRENT reuses the same pending
     * intent slot, so each rebuild replaces the extras with this task's values.
     */
    private Notification createNotification(BackgroundActivity activity, int size) {
        // create a new notification with the appropriate options
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        builder.setSmallIcon(lib3c_ui_utils.getHoloNotificationIcon(getApplicationContext(), activity.icon));

        builder.setContentTitle(activity.title);
        builder.setTicker(activity.title);
        builder.setWhen(activity.start_time.getTime());
        // Ongoing notifications cannot be swiped away while the task runs.
        builder.setOngoing(true);

        if (size > 1) {
            builder.setNumber(size);
        }

        // Keeps the frequent progress rebuilds from alerting the user again after the first one.
        builder.setOnlyAlertOnce(true);
        builder.setProgress(100, activity.backgroundProgress, false);

        // build a pending intent with the relevant data
        Intent resultIntent = new Intent(getApplicationContext(), lib3c_ui_progress.class);
        resultIntent.putExtra(ACTIVITY_ID, activity.hashCode());
        resultIntent.setAction("background");

        resultIntent.putExtra("ccc71.progress.cancellable", activity.cancellable);
        resultIntent.putExtra("ccc71.progress.icon", activity.icon);
        resultIntent.putExtra(Intent.EXTRA_TITLE, activity.title);
        resultIntent.putExtra("ccc71.progress.msg", activity.message);
        resultIntent.putExtra("ccc71.progress.ui", isServiceUI());
        resultIntent.putExtra("ccc71.progress.indeterminate", activity.indeterminate);

        // NO_HISTORY keeps the reopened dialog out of the back stack once the user leaves it.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Needed because we're in service

        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resultPendingIntent);

        builder.setContentText(lib3c_strings.getPercentageInt(activity.backgroundProgress));
        setChannelId(getApplicationContext(), builder, "progress");
        return builder.build();
    }

    /**
     * Picks the first entry, which is the newest, that has neither a dialog nor a messenger and
     * shows it in the foreground notification. An empty list stops the service, while a list with
     * only dialog tasks just drops the foreground notification and leaves the service running. The
     * size shown in the badge counts every task, including those with a dialog.
     */
    private void addBackgroundNotification() {
        // Get the activity not showing a dialog
        BackgroundActivity backgroundActivity = null;
        int size;
        synchronized (activities) {
            size = activities.size();
            if (size == 0) {
                Log.d("3c.lib", "Removing notification and service, count=" + size);
                stopForeground(true);

                Intent service = new Intent(getApplicationContext(), getServiceClass());
                stopService(service);
                return;
            }
            for (int i = 0; i < size; i++) {
                BackgroundActivity activity = activities.get(i);
                if (!activity.showDialog && activity.messenger == null) {
                    backgroundActivity = activity;
                    break;
                }
            }
        }
        if (backgroundActivity == null) {
            stopForeground(true);
            return;
        }

        Log.d("3c.lib", "Showing notification , count=" + size + " name=" + backgroundActivity.title +
                " progress=" + backgroundActivity.backgroundProgress);
        // The task, and the total count boxed as an Integer, travel as Object varargs. The
        // notification is built in doInBackground and handed to startForeground only in
        // onPostExecute.
        new lib3c_task<Object, Void, Void>() {
            Notification notification;
            @Override
            protected Void doInBackground(Object... params) {
                BackgroundActivity backgroundActivity = (BackgroundActivity) params[0];
                int size = (int) params[1];
                notification = createNotification(backgroundActivity, size);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // run in foreground to prevent us being killed when the app isn't visible
                if (lib3c_utils.isMinAPI(24)) {
                    // On API 24 and later the previous foreground notification is detached rather
                    // than removed before startForeground posts the new one under the same id.
                    ServiceCompat.stopForeground(lib3c_progress_service.this, ServiceCompat.STOP_FOREGROUND_DETACH);
                }
                startForeground(ID_NOTIFICATION_UI_BACKGROUND, notification);
            }
        }.execute(backgroundActivity, size);
    }

    /**
     * Notification channels only exist from Android O, so on older versions this does nothing;
     * otherwise it makes sure the channel exists and puts the builder in a channel and group that
     * share the same name.
     */
    public void setChannelId(Context context, NotificationCompat.Builder builder, String notification_channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                createNotificationChannels(context, notificationManager, notification_channel);
            }
            if (builder != null) {
                builder.setChannelId(notification_channel);
                //Set notifications to group, too
                builder.setGroup(notification_channel);
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannels(Context context, NotificationManager notificationManager, String notificationChannel) {
        // See if the channel already exists - and if so update the text
        String channelName;
        String channelDescription;
        int importance_channel;
        NotificationChannel notificationChannelObject;

        // Fall-through to defaults
        channelName = context.getString(R.string.notification_channel_progress_title);
        channelDescription = context.getString(R.string.notification_channel_progress);
        importance_channel = NotificationManager.IMPORTANCE_DEFAULT;

        // Note, we can't update the channel with a new importance level,
        // as the user might have set that themselves.

        // If null, try to create it
        notificationChannelObject = notificationManager.getNotificationChannel(notificationChannel);
        if (notificationChannelObject == null) {
            // Create it with the default importance
            notificationChannelObject = new NotificationChannel(notificationChannel, channelName, importance_channel);
            notificationChannelObject.setDescription(channelDescription);
        } else {
            // if we did...just set the texts
            notificationChannelObject.setName(channelName);

            // default progress description
            notificationChannelObject.setDescription(channelDescription);
        }

        // Configure it according to defaults or whatever we found
        notificationChannelObject.enableVibration(false);
        // Vibration is turned off both for a new channel and for one found already.
        notificationChannelObject.setVibrationPattern(null);

        // Create the notification channel
        notificationManager.createNotificationChannel(notificationChannelObject);
    }

    /**
     * Sends the task's full state to its attached dialog and does nothing when no dialog is
     * attached. arg1 carries the task id so the dialog knows which task the values belong to.
     */
    private static void sendUpdate(BackgroundActivity activity) {
        if (activity.messenger != null) {
            // Create and send a message to the dialog, using a supported 'what' value
            Message msg = Message.obtain(null, MSG_UPDATE);
            msg.arg1 = activity.hashCode();
            Bundle b = new Bundle();
            b.putString(Intent.EXTRA_TITLE, activity.title);
            b.putString("ccc71.progress.msg", activity.message);
            b.putInt("ccc71.progress.icon", activity.icon);
            b.putInt("ccc71.progress.1.max", activity.max1);
            b.putInt("ccc71.progress.1.progress", activity.progress1);
            b.putInt("ccc71.progress.1.type", activity.type1);
            b.putInt("ccc71.progress.2.max", activity.max2);
            b.putInt("ccc71.progress.2.progress", activity.progress2);
            b.putInt("ccc71.progress.2.type", activity.type2);

            msg.setData(b);
            try {
                activity.messenger.send(msg);

            } catch (RemoteException e) {
                Log.e("3c.lib", "Failed to send update message", e);
            }
        }
    }

    /**
     * Tells the attached dialog that its task has ended; a failed send is only logged, and the
     * entry has already been removed by the caller.
     */
    private static void sendCancel(BackgroundActivity activity) {
        if (activity.messenger != null) {
            // Create and send a message to the dialog, using a supported 'what' value
            Message msg = Message.obtain(null, MSG_CANCEL);
            msg.arg1 = activity.hashCode();
            try {
                activity.messenger.send(msg);

            } catch (RemoteException e) {
                Log.e("3c.lib", "Failed to send update message", e);
            }
        }
    }

    /**
     * Sent to the dialog as the "ccc71.progress.ui" extra; this base class always reports false
     * and subclasses may override it.
     */
    protected boolean isServiceUI() {
        return false;
    }

    /**
     * One entry per running task, identified by its identity hashCode. backgroundProgress is the
     * 0-100 percentage shown in the notification, while showDialog and messenger decide whether a
     * dialog or the notification shows the task. The two progress, max and type triples are passed
     * only to the dialog.
     */
    public static class BackgroundActivity {
        lib3c_task_progress asyncTask;
        int backgroundProgress;
        String title;
        String message;
        int icon;
        boolean showDialog;
        Messenger messenger;
        Date start_time;
        boolean cancellable;
        int progress1, type1;
        int max1;
        int progress2, type2;
        int max2;
        boolean indeterminate;
    }
}
