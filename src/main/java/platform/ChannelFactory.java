package platform;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Builds the app's notification channels (API 26 and up; callers check the version): the notices
 * channel of NotificationHelper and the game session channel of SesionService.
 */
public final class ChannelFactory {

    /** Channel that SesionService posts its notification to. */
    public static final String SESSION_CHANNEL = "vidarol_sesion";

    private ChannelFactory() {}

    /** The notices channel needs nothing set up before it is built. */
    public static void prepare() {}

    /** A channel for the background notices, shown with the default importance. */
    public static NotificationChannel createChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** The game session channel: low importance, as the ongoing notification is only a reminder. */
    public static NotificationChannel create() {
        return new NotificationChannel(SESSION_CHANNEL, "Sesión de juego", NotificationManager.IMPORTANCE_LOW);
    }

    /** Last setting of the session channel: no launcher badge for an ongoing notification. */
    public static void finishSetup(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
