/*
 * Makes sure Android notification channels exist before a notification is posted, and points a
 * NotificationCompat builder at the chosen one. setChannelId is the entry point: on API 26 and
 * above it registers channels through the system NotificationManager, then tags the builder with
 * the channel id. createNotificationChannels refreshes the general channel on every call, then
 * creates or updates only the extra channel whose id matches the request. Titles and descriptions
 * are read from string resources each time, so existing channels pick up the current texts.
 */
package lib3c.ui.shortcuts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import lib3c.ui.R;

public class lib3c_ui_shortcuts {
    /**
     * Channel ids are the keys the system stores channels under, so changing a value registers a
     * new channel rather than renaming the old one.
     */
    public static final  String NOTIFICATION_CHANNEL_RECORDING = "recording";
    /**
     * Not public, unlike the other ids, so code outside this package must pass the same literal
     * value to reach the minimal-importance hidden channel.
     */
    static final         String NOTIFICATION_CHANNEL_HIDDEN = "hidden";
    public static final  String NOTIFICATION_CHANNEL_GENERAL = "general";
    public static final  String NOTIFICATION_CHANNEL_INSTALLATION = "installation";

    @SuppressWarnings("SameParameterValue")
    public static void setChannelId(Context context, NotificationCompat.Builder builder, String channel) {
        // Below API 26 channels do not exist, so the call does nothing and the builder gets no
        // channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null service skips registration, but the builder is still tagged with the channel
            // id.
            if (notificationManager != null) {
                createNotificationChannels(context, notificationManager, channel);
            }
            // builder may be null when only the channels are wanted; the channel id also serves as
            // the group key, so notifications of one channel are grouped together.
            if (builder != null) {
                builder.setChannelId(channel);
                builder.setGroup(channel);
            }
        }
    }

    /**
     * Each channel is looked up first so an existing one gets fresh name and description instead
     * of being replaced. The hidden, recording and installation blocks run only when channel
     * equals their id. A value matching none of them, including general itself, results in only
     * the general channel being registered.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannels(Context context, @NonNull NotificationManager notificationManager, @NonNull String channel) {
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_GENERAL);
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_GENERAL, context.getString(R.string.notification_channel_general_title), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(context.getString(R.string.notification_channel_general));
        }
        else {
            notificationChannel.setName(context.getString(R.string.notification_channel_general_title));
            notificationChannel.setDescription(context.getString(R.string.notification_channel_general));
        }
        // Vibration is switched off on every pass, for new and existing channels alike.
        notificationChannel.enableVibration(false);
        notificationChannel.setVibrationPattern(null);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        // Registering an id that already exists updates that channel instead of adding a
        // duplicate.
        notificationManager.createNotificationChannel(notificationChannel);

        if (channel.equals(NOTIFICATION_CHANNEL_HIDDEN)) {
            notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_HIDDEN);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_HIDDEN, context.getString(R.string.notification_channel_hidden_title), NotificationManager.IMPORTANCE_MIN);
                // The hidden channel has its own title but reuses the general description string.
                notificationChannel.setDescription(context.getString(R.string.notification_channel_general));
            }
            else {
                notificationChannel.setName(context.getString(R.string.notification_channel_hidden_title));
                notificationChannel.setDescription(context.getString(R.string.notification_channel_general));
            }
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(null);
            // Minimal importance is the lowest level at which the notification is still shown at
            // all.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (channel.equals(NOTIFICATION_CHANNEL_RECORDING)) {
            notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_RECORDING);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_RECORDING, context.getString(R.string.notification_channel_record_title), NotificationManager.IMPORTANCE_MIN);
                notificationChannel.setDescription(context.getString(R.string.notification_channel_record));
            }
            else {
                notificationChannel.setName(context.getString(R.string.notification_channel_record_title));
                notificationChannel.setDescription(context.getString(R.string.notification_channel_record));
            }
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(null);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (channel.equals(NOTIFICATION_CHANNEL_INSTALLATION)) {
            notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_INSTALLATION);
            if (notificationChannel == null) {
                // Only this channel uses high importance, which lets its notifications appear on
                // screen. Here importance comes only from the constructor, because the block below
                // does not call setImportance.
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_INSTALLATION, context.getString(R.string.notification_channel_installation_title), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(context.getString(R.string.notification_channel_installation));
            }
            else {
                notificationChannel.setName(context.getString(R.string.notification_channel_installation_title));
                notificationChannel.setDescription(context.getString(R.string.notification_channel_installation));
            }
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
