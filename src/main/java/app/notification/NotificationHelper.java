/*
 * Provides static helpers that post notifications opening SplashActivity. They also make sure the
 * notification channel exists first and store a last-seen timestamp in shared preferences. Channel
 * ids, names, the permission, the service name and the preference keys all come from StringDecoder
 * values.
 */
package app.notification;

import androidx.core.app.NotificationCompat;

import platform.ChannelFactory;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import es.caldetro.launcher.SplashActivity;

import app.strings.StringDecoder;

public abstract class NotificationHelper {
    public static final int NO_FLAGS;
    // The same value under the name VidaRolApp reads.
    public static final int notificationId;

    static {
        NO_FLAGS = 0;
        notificationId = NO_FLAGS;
        // Decoded on class load; the results are not kept.
        StringDecoder.decode(-24643146280456L);
        StringDecoder.decode(-24707570789896L);
    }

    public static void createNotificationChannel(Context app) {
        // Notification channels exist only from API 26, so older devices skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Returns early when there is no manager or when a channel is already registered under the
        // checked id, so repeated calls do nothing more.
        if (manager == null || manager.getNotificationChannel(StringDecoder.decode(-23857167265288L)) != null) return;
        ChannelFactory.prepare();
        NotificationChannel channel = ChannelFactory.createChannel(StringDecoder.decode(-23921591774728L), StringDecoder.decode(-23986016284168L));
        channel.setDescription(StringDecoder.decode(-24067620662792L));
        manager.createNotificationChannel(channel);
    }

    public static void showNotification(Context app, int id, String title, String message) {
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above, a permission result other than 0, which is the granted value,
            // drops the notification without any report.
            if (app.checkSelfPermission(StringDecoder.decode(-24359678438920L)) != 0) return;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(StringDecoder.decode(-24522887196168L));
        if (manager == null) return;
        // Called on every show, so the channel is in place even if the app never created it on
        // startup.
        createNotificationChannel(app);
        Intent intent = new Intent(app, SplashActivity.class).addFlags(335544320);
        // The notification id doubles as the request code, so notifications with different ids get
        // separate PendingIntents.
        PendingIntent pending = PendingIntent.getActivity(app, id, intent, 201326592);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, StringDecoder.decode(-24578721771016L));
        builder.setSmallIcon(2131165453);
        builder.setContentTitle(title);
        builder.setContentText(message);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        // With BigTextStyle, a long message can be expanded in full instead of being cut to one
        // line.
        style.bigText(message);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setContentIntent(pending);
        // Posting again with an id already in use replaces the earlier notification.
        manager.notify(id, builder.build());
    }

    public static void recordLastSeen(Context app) {
        SharedPreferences preferences = app.getApplicationContext().getSharedPreferences(StringDecoder.decode(-23741203148296L), Context.MODE_PRIVATE);
        // Stores the current time in milliseconds. apply() writes the value in the background and
        // does not report failure.
        preferences.edit().putLong(StringDecoder.decode(-23805627657736L), System.currentTimeMillis()).apply();
    }
}
