package helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import platform.ChannelFactory;

/** Looks up and describes the game session channel (API 26 and up; callers check the version). */
public final class NotificationChannelHelper {

    private NotificationChannelHelper() {}

    /** The session channel if it is already registered, else null. */
    public static NotificationChannel existingChannel(NotificationManager manager) {
        return manager.getNotificationChannel(ChannelFactory.SESSION_CHANNEL);
    }

    public static void prepare(NotificationChannel channel) {
        channel.setDescription("Aviso fijo mientras el juego sigue abierto");
    }
}
