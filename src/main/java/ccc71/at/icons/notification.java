/*
 * Receives broadcasts that describe a monitored value and keeps one ongoing status-bar
 * notification, id 1, up to date, optionally drawing a bar graph of recent values. onReceive hands
 * the work to a background AsyncTaskToast, which runs doOnReceive. A missing "title" extra cancels
 * the notification and stops the service. Otherwise the subclass's prepareData fills the shared
 * icon, text and level fields, threshold crossings raise alerts, and the built Notification is
 * posted either through the service or the notification manager. All state is static, so the
 * settings cached on the first build and the graph history last as long as the process.
 */
package ccc71.at.icons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import ccc71.at.db.at_graph_data;
import ccc71.at.db.at_graph_data_db;
import ccc71.utils.AsyncTaskToast;

import java.util.ArrayList;
import java.util.Date;

import lib3c.icon_pack.R;

public abstract class notification extends BroadcastReceiver {

    /**
     * Pixel height of the graph bitmap; every value is scaled into 0..128 rows.
     */
    public static final int GRAPH_HEIGHT = 128;
    public static final boolean DEBUG = true;
    public static int graph_color = 0xFF33B5E5;
    public static int graph_color2 = 0xFFE5E533;
    /**
     * Read from preferences on the first build; colors the data1 bars and, with its alpha masked,
     * the guide lines.
     */
    public static int use_graph_color;
    public static int use_graph_color2;
    public static int back_color;
    /**
     * Falls back to use_graph_color when the stored preference is 0.
     */
    public static int icon_color;
    /**
     * Captured once at class load and passed to setWhen, so the notification's timestamp stays
     * fixed across updates.
     */
    public static long start_time = System.currentTimeMillis();
    // these are set once
    protected static boolean make_persistent;
    protected static boolean use_custom_view;
    protected static int icon;
    protected static boolean using_levels;
    /**
     * MIN_VALUE and MAX_VALUE act as "nothing seen yet" sentinels; the first level received
     * replaces both.
     */
    protected static int max_level = Integer.MIN_VALUE;
    protected static int min_level = Integer.MAX_VALUE;
    /**
     * When set, drawBitmap ignores min_level and max_level and uses a fixed 0..100 scale.
     */
    protected static boolean auto_scale;
    protected static boolean show_legend;
    /**
     * When set, each sample carries two series, data1 and data2, drawn as interleaved bars.
     */
    protected static boolean dual;
    public static boolean hide_icon;

    /**
     * Replaced only when an "intent" extra parses, so a broadcast without one reuses the previous
     * opener.
     */
    public static Intent open_intent = null;
    protected static String text;
    /**
     * Current sample written by prepareData; level alone drives the threshold alerts.
     */
    protected static int level;
    protected static int level2;

    /**
     * Longer screen side in pixels, set on the first build; the bitmap width and the history
     * capacity derive from it.
     */
    static int width;
    /**
     * Width of one bar in pixels; the history capacity is width divided by this.
     */
    static int strokes;
    /**
     * Graph currently shown in the notification.
     */
    static Bitmap bitmap;
    /**
     * Samples ordered oldest first; the newest, at the end, is drawn at the right edge.
     */
    static ArrayList<at_graph_data> history = new ArrayList<>();
    /**
     * Latches that make each threshold alert fire once per crossing; each is cleared when level
     * falls back to or below its threshold.
     */
    private static boolean trigger_level_1 = false;
    private static boolean trigger_level_0 = false;
    /**
     * Doubles as the "initialized" flag: while null, the preferences are read and cached.
     */
    private static NotificationManager mNotificationManager = null;
    private static at_graph_data_db graph_db = null;
    /**
     * Time in ms up to which samples have been appended; it moves forward in whole steps of rate.
     */
    private static long lastUpdate = 0;
    private static Bitmap oldBitmap = null;

    /**
     * Must set icon, text and level (plus level2, dual, using_levels and auto_scale as needed)
     * before the notification is built; intervalChange carries the "recording" extra.
     */
    protected abstract void prepareData(Context ctx, Intent intent, boolean intervalChange);

    /**
     * The base version reports no range by returning null.
     */
    protected int[] getDataRange() {
        return null;
    }

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        Log.w("at_icons", "at_notification - Received intent " + intent.getAction());
        // don't block on background jobs
        new AsyncTaskToast(ctx) {
            @Override
            protected Void doInBackground(Void... arg0) {
                doOnReceive(ctx, intent, this);
                return null;
            }
        }.execute();
    }

    // do most in thread to avoid locking receiver
    private void doOnReceive(Context ctx, Intent intent, AsyncTaskToast toast) {
        String title = intent.getStringExtra("title");
        // Passed on to prepareData as intervalChange.
        boolean intervalChange = intent.getBooleanExtra("recording", false);
        String intentOpenMethod = intent.getStringExtra("intent");
        // Seconds between graph samples, 10 when the extra is absent.
        int rate = intent.getIntExtra("rate", 10);

        // A parse failure is only logged, leaving the previous open_intent in place.
        if (intentOpenMethod != null) {
            try {
                open_intent = parseOpenIntent(intentOpenMethod);
            } catch (Exception e) {
                Log.w("at_icons", "at_notification - Failed to retrieve intent opener " + e.getMessage());
            }
        }
        // A broadcast without a title is the stop signal: the notification is cancelled and the
        // service stopped, and nothing is drawn.
        if (title == null) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(1);
            }
            service.stopService(ctx);
        } else {
            prepareData(ctx, intent, intervalChange);
            Log.w("at_icons", "at_notification - Using icon " + icon);

            // The higher-ranked threshold, index 1, is checked first; index 0 is only considered
            // when level is at or below it. Example with thresholds 50 and 80: level 90 sets latch
            // 1 and leaves latch 0 untouched; a later level 60 clears latch 1 and sets latch 0.
            int trigger_level = preferences.getTriggerLevel(ctx, 1);
            if (level > trigger_level) {
                if (!trigger_level_1) {
                    trigger_level_1 = true;
                    // Below API 26 the alert is a toast plus sound or vibration; from 26 on the
                    // latch instead picks a high-importance channel further down.
                    if (Build.VERSION.SDK_INT < 26) {
                        triggerNotification(ctx, toast, level, trigger_level, preferences.getTriggerSound(ctx, 1));
                    }
                }
            } else {
                trigger_level_1 = false;
                int trigger_level_o = preferences.getTriggerLevel(ctx, 0);
                if (level > trigger_level_o) {
                    if (!trigger_level_0) {
                        trigger_level_0 = true;
                        if (Build.VERSION.SDK_INT < 26) {
                            triggerNotification(ctx, toast, level, trigger_level_o, preferences.getTriggerSound(ctx, 0));
                        }
                    }
                } else {
                    trigger_level_0 = false;
                }
            }
            // Runs once per process; later preference changes are not picked up here while
            // mNotificationManager stays set.
            if (mNotificationManager == null) {
                use_custom_view = preferences.getGraphEnabled(ctx);
                show_legend = preferences.getLegendEnabled(ctx);
                make_persistent = preferences.getPersistent(ctx);
                use_graph_color = preferences.getGraphColor(ctx);
                icon_color = preferences.getIconColor(ctx);
                if (icon_color == 0)
                    icon_color = use_graph_color;

                use_graph_color2 = preferences.getGraphColor2(ctx);
                back_color = preferences.getBackColor(ctx);
                strokes = preferences.getGraphStroke(ctx);
                hide_icon = preferences.getHideIcon(ctx);

                if (DEBUG) {
                    Log.w("at_icons", "at_notification - Initializing notification data");
                }
                mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                // Using the longer side lets the graph fill the notification in either
                // orientation.
                this.width = Math.max(dm.widthPixels, dm.heightPixels);
            }

            String my_channel = "3c_icon";

            // Re-creating a channel with an existing id is allowed by Android and only refreshes
            // its name and description.
            if (Build.VERSION.SDK_INT >= 26) {
                // Create and register the channel before the notification
                NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
                NotificationChannel mChannel =
                        new NotificationChannel(my_channel,
                                "3C Icon",
                                NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("3C Notification Channel");
                notificationManager.createNotificationChannel(mChannel);
            }

            // setOnlyAlertOnce keeps the frequent updates of id 1 from alerting again; the channel
            // id is set later on API 26+.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx)
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setOnlyAlertOnce(true)
                            .setPriority(hide_icon ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT)
                            .setSmallIcon(icon)
                            .setContentText(text)
                            .setContentTitle(title)
                            .setWhen(start_time)
                            .setShowWhen(false)
                            .setColor(icon_color)
                            .setContentIntent(open_intent != null ? PendingIntent.getActivity(ctx, 1, open_intent, PendingIntent.FLAG_IMMUTABLE) : null);
            // A hidden icon gets minimum priority and no large icon.
            if (hide_icon) {
                if (DEBUG) Log.w("at_icons", "at_notification - Hidden icon, set large icon now from " + icon);
            } else {
                // The icon resource must resolve to a BitmapDrawable, since the drawable is cast
                // to one.
                mBuilder.setLargeIcon(((BitmapDrawable) ResourcesCompat.getDrawable(ctx.getResources(), icon, ctx.getTheme())).getBitmap());
                mBuilder.setColor(icon_color);
            }
            Log.w("at_icons", "at_notification - New icon color set" + icon_color);

            if (use_custom_view) {
                // use custom view
                Log.w("at_icons", "at_notification - Using custom view");
                // On the first custom-view pass the stored history is loaded, up to width/strokes
                // records, and the min and max are restored from the database when records exist.
                if (graph_db == null) {
                    graph_db = new at_graph_data_db(ctx);
                    history = graph_db.getHistory(width / strokes, dual);
                    if (history.size() != 0) {
                        min_level = graph_db.min;
                        max_level = graph_db.max;
                    }
                    if (DEBUG)
                        Log.v("at_icons", "at_notification - Received " + history.size() + " records");
                }
                //  we want the max level to be the top of our scale
                if (level > max_level || max_level == Integer.MIN_VALUE) {
                    max_level = level;
                }
                if (level < min_level || min_level == Integer.MAX_VALUE) {
                    min_level = level;
                }
                Log.d("at_icons", "at_notification - Using min: " + min_level + " and max: " + max_level);
                if (dual) {
                    Log.w("at_icons", "at_notification - Using dual view");
                    //  we want the max level to be the top of our scale
                    if (level2 > max_level || max_level == Integer.MIN_VALUE) {
                        max_level = level2;
                    }
                    if (level2 < min_level || min_level == Integer.MAX_VALUE) {
                        min_level = level2;
                    }
                }

                // Caps history at what fits on screen; in dual mode each sample takes two bars, so
                // half as many fit. Example: width 2400 and strokes 4 give 600 samples, or 300 in
                // dual mode.
                int size = (dual ? width >> 1 : width) / strokes;
                while (history.size() > size) {
                    history.remove(0);
                }


                long now = (new Date().getTime());
                // Backdating by one rate makes the loop below append exactly one sample on the
                // first pass.
                if (lastUpdate == 0) {
                    Log.w("at_icons", "at_notification - First time with " + history.size() + " data set");
                    lastUpdate = now - rate * 1000L;
                }

                // Appends one sample for every full rate interval elapsed, each holding the
                // current level, so a delay is filled with the latest value. Example: rate 10 and
                // 35 s elapsed add three samples, advance lastUpdate by 30 s and carry the 5 s
                // remainder.
                while (now - lastUpdate >= rate * 1000L) {
                    at_graph_data lvl = new at_graph_data();

                    lvl.data1 = level;
                    lvl.data2 = level2;
                    history.add(lvl);
                    graph_db.addHistory(level, level2);
                    lastUpdate += rate * 1000L;

                }

                // keep the previous bitmap to recycle it once the new notification is posted
                oldBitmap = bitmap;

                Log.w("at_icons", "at_notification - Preparing graphic with " + history.size() + " data set");
                bitmap = drawBitmap(history, false);
                Log.w("at_icons", "at_notification - Ready - Go");
                // From API 31 the expanded view uses a separate layout filled with the same
                // content.
                mBuilder.setContent(getContent(ctx, R.layout.new_custom_notification));
                if (Build.VERSION.SDK_INT >= 31)
                    mBuilder.setCustomBigContentView(getContent(ctx, R.layout.new_custom_notification_v31_big));

            } else {
                // use standard view
                if (DEBUG) Log.w("at_icons", "at_notification - Using standard view " + title + " - " + text);
                // Without the graph, min and max are only tracked when the subclass sets
                // using_levels.
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(text);
                if (using_levels) {
                    if (level > max_level || max_level == Integer.MIN_VALUE)
                        max_level = level;
                    if (level < min_level || min_level == Integer.MAX_VALUE) {
                        min_level = level;
                    }
                    Log.d("at_icons", "at_notification - Using min: " + min_level + " and max: " + max_level);
                    if (dual) {
                        Log.w("at_icons", "at_notification - Using dual view");
                        //  we want the max level to be the top of our scale
                        if (level2 > max_level || max_level == Integer.MIN_VALUE) {
                            max_level = level2;
                        }
                        if (level2 < min_level || min_level == Integer.MAX_VALUE) {
                            min_level = level2;
                        }
                    }
                }
            }
            // On API 26+ the alert comes from the channel: latch 0 alone selects a high-importance
            // channel with a short vibration, latch 1 one with a longer vibration, and otherwise a
            // default-importance channel is used.
            if (Build.VERSION.SDK_INT >= 26) {
                String my_alert_channel;
                if (trigger_level_0 && !trigger_level_1) {
                    my_alert_channel = "3C-Alert-0";

                    // Create and register the channel before the notification
                    NotificationChannel mChannel =
                            new NotificationChannel(my_alert_channel,
                                    "3C Alert Level 1",
                                    NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription("3C Alert Level 1");
                    if (Build.VERSION.SDK_INT >= 29) {
                        mChannel.setAllowBubbles(true);
                    }
                    mChannel.setVibrationPattern(new long[]{0, 200, 200});
                    mNotificationManager.createNotificationChannel(mChannel);
                    mBuilder.setChannelId(my_alert_channel);
                } else if (trigger_level_1) {
                    my_alert_channel = "3C-Alert-1";

                    // Create and register the channel before the notification
                    NotificationChannel mChannel =
                            new NotificationChannel(my_alert_channel,
                                    "3C Alert Level 2",
                                    NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription("3C Alert Level 2");
                    if (Build.VERSION.SDK_INT >= 29) {
                        mChannel.setAllowBubbles(true);
                    }
                    mChannel.setVibrationPattern(new long[]{0, 200, 200, 200, 200});
                    mNotificationManager.createNotificationChannel(mChannel);
                    mBuilder.setChannelId(my_alert_channel);

                } else {
                    my_alert_channel = "3C-Icons";

                    // Create and register the channel before the notification
                    NotificationChannel mChannel =
                            new NotificationChannel(my_alert_channel,
                                    "3C Icons",
                                    NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.setDescription("3C Notification Icons");
                    mNotificationManager.createNotificationChannel(mChannel);
                    mBuilder.setChannelId(my_alert_channel);

                }
            }
            // A persistent notification is handed to the foreground service; otherwise it is
            // posted as id 1, but only when it has a content intent.
            Notification notification = mBuilder.build();
            if (make_persistent) {
                Log.w("at_icons", "at_notification - Notifying using foreground service");
                service.startService(ctx, notification);
            } else {
                Log.w("at_icons", "at_notification - Notifying using notification manager");
                if (notification.contentIntent != null) {
                    mNotificationManager.notify(1, notification);
                } else {
                    Log.e("at_icons", "cannot launch notification: no intent!");
                }

            }
            // Done after posting so the bitmap is no longer referenced by the notification being
            // replaced.
            if (use_custom_view && oldBitmap != null) {
                oldBitmap.recycle();
                oldBitmap = null;
            }
        }

    }

    /**
     * Parses an intent URI, then clears its selector and strips the URI-permission grant flags, so
     * the PendingIntent built from it carries no selector and grants no URI access.
     * URISyntaxException reaches the caller, which logs it.
     */
    private static Intent parseOpenIntent(String uri) throws java.net.URISyntaxException {
        Intent parsed = Intent.parseUri(uri, 0);
        parsed.setSelector(null);
        parsed.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        return parsed;
    }

    /**
     * Fills a RemoteViews layout with the current graph, text, icon and optional min/max legend,
     * using the cached colors.
     */
    private RemoteViews getContent(final Context ctx, final int layout) {
        final RemoteViews notificationLayout =
                new RemoteViews(ctx.getPackageName(), layout);

        notificationLayout.setImageViewBitmap(R.id.image, bitmap);
        notificationLayout.setTextViewText(R.id.text, text);
        if (show_legend) {
            // A minimum of 0 leaves the min label blank rather than formatting it.
            if (min_level != 0)
                notificationLayout.setTextViewText(R.id.text_min, formatData(ctx, min_level));
            else
                notificationLayout.setTextViewText(R.id.text_min, "");
            notificationLayout.setTextViewText(R.id.text_max, formatData(ctx, max_level));
            notificationLayout.setTextViewTextSize(R.id.text_max, TypedValue.COMPLEX_UNIT_DIP, 8.0f);
            notificationLayout.setTextViewTextSize(R.id.text_min, TypedValue.COMPLEX_UNIT_DIP, 8.0f);
            notificationLayout.setViewVisibility(R.id.legend, View.VISIBLE);
        } else {
            notificationLayout.setViewVisibility(R.id.legend, View.GONE);
            notificationLayout.setTextViewText(R.id.text_min, "");
            notificationLayout.setTextViewText(R.id.text_max, "");
        }
        notificationLayout.setImageViewResource(R.id.icon, icon);
        // Calls setColorFilter on the icon background view to tint it with icon_color.
        notificationLayout.setInt(R.id.icon_background, "setColorFilter", icon_color);
        notificationLayout.setInt(R.id.image, "setBackgroundColor", back_color);
        return notificationLayout;
    }

    /**
     * Turns a raw level into display text for the legend labels and the threshold toast.
     */
    abstract protected String formatData(Context ctx, int level);

    /**
     * Draws history as vertical bars right-aligned on a width by GRAPH_HEIGHT bitmap, newest at
     * the right edge; report_rx forces a -50..50 scale unless auto_scale is set.
     */
    static Bitmap drawBitmap(ArrayList<at_graph_data> history, boolean report_rx) {
        int size = history.size();
        int min = min_level;
        int max = max_level;
        int delta_x = 0;

        Bitmap bitmap = Bitmap.createBitmap(width, GRAPH_HEIGHT, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint usedPaint = new Paint();
        usedPaint.setDither(true);         // dither for allowing multiple colors in gradient
        usedPaint.setAntiAlias(true);      // anti-aliasing to smooth out the edges
        usedPaint.setStrokeWidth(1);       // thin stroke
        // create extremas lines
        {
            // Set the color for rx or legacy one
            usedPaint.setColor(use_graph_color & 0x80FFFFFF);
            canvas.drawLine(0, 0, width, 0, usedPaint);
            canvas.drawLine(0, GRAPH_HEIGHT -1, width, GRAPH_HEIGHT-1, usedPaint);


            // compute offset
            if (auto_scale) {
                min = 0;
                max = 100;
                delta_x = GRAPH_HEIGHT;
            } else {
                if (report_rx) {
                    max = 50;
                    min = -50;
                }
                // Prevents division by zero in the scaling below when only one distinct value has
                // been seen.
                if (max == min) max++;
                // delta_x is the baseline row the bars run to. With a range that spans zero it is
                // the zero line: min -50 and max 50 give -50*128/100 = -64, so row 64, which is
                // also drawn. An all non-positive range hangs bars from the top row; otherwise
                // they rise from the bottom.
                if (min < 0 && max > 0) {
                    // we need to position it
                    delta_x = min * GRAPH_HEIGHT / (max - min);
                    delta_x = GRAPH_HEIGHT + delta_x;
                    canvas.drawLine(0, delta_x, width, delta_x, usedPaint);
                } else if (max <= 0 && min <= 0) {
                    delta_x = 0;
                } else {
                    delta_x = GRAPH_HEIGHT;
                }
            }

        }
        if (DEBUG) Log.d("at_icons", "at_notification - Actually using min: " + min + " and max: " + max + " (" + auto_scale + ")");

        int i, x, y, y2;
        // Set the stroke
        usedPaint.setStrokeWidth(strokes);
        if (dual) {
            // and draw lines for each data point
            for (i = 1, x = 1; i <= size; i++) {
                // Maps min to 0 and max to GRAPH_HEIGHT; the bar runs from row GRAPH_HEIGHT-y to
                // the baseline. Example: min 0, max 200, value 50 gives y 32, a bar from row 96 to
                // 128.
                y = (history.get(size - i).data1 - min) * GRAPH_HEIGHT / (max - min);
                y2 = (history.get(size - i).data2 - min) * GRAPH_HEIGHT / (max - min);

                // note that we cannot allow setting rx before tx, because the display is symmetric and confusing
                usedPaint.setColor(use_graph_color2);
                canvas.drawLine(width - strokes * (x + 1), GRAPH_HEIGHT - y2, width - strokes * (x + 1), delta_x, usedPaint);
                x+=2;
                usedPaint.setColor(use_graph_color);
                canvas.drawLine(width - strokes * x, GRAPH_HEIGHT - y, width - strokes * x, delta_x, usedPaint);
            }
        } else {
            usedPaint.setColor(use_graph_color);
            // and draw lines for each data point
            for (i = 1; i <= size; i++) {
                y = (history.get(size - i).data1 - min) * GRAPH_HEIGHT / (max - min);
                // note that we must not use local coordinates
                canvas.drawLine(width - strokes * (i + 1), GRAPH_HEIGHT - y, width - strokes * (i + 1), delta_x, usedPaint);
            }
        }

        return bitmap;
    }

    /**
     * Shows a toast naming the level and threshold, then plays the given ringtone URI, or vibrates
     * the pattern once (repeat -1) when no sound is set.
     */
    private void triggerNotification(Context ctx, AsyncTaskToast toast, int level, int thres, String sound) {
        toast.showToast(ctx.getString(R.string.text_threshold, ctx.getString(R.string.data_name), formatData(ctx, level), formatData(ctx, thres)));
        if (sound != null) {
            Ringtone r = RingtoneManager.getRingtone(ctx, Uri.parse(sound));
            if (r != null) {
                r.play();
            }
        } else {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(new long[]{0, 200, 200, 200}, -1);
            }
        }
    }

}
