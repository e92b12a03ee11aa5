/*
 * Keeps the game process alive as a foreground service with a silent, ongoing notification that
 * reopens SAMP when tapped. iniciar starts the service, onStartCommand makes sure the channel
 * exists, builds the notification and promotes the service to the foreground, and detener stops
 * it. Removing the app's task from recents stops the service and then calls SAMP.salirComoQuit.
 */
package es.caldetro.game;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import helpers.NotificationChannelHelper;

import platform.ChannelFactory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Servicio en primer plano que mantiene vivo el proceso mientras dura la sesión de juego, con una notificación
 * persistente.
 */
public class SesionService extends Service {

    private static final String TAG = "MontecieloSesion";
    private static final String CANAL = "vidarol_sesion";
    private static final int ID_NOTIFICACION = 7451;

    @Override
    public IBinder onBind(Intent intent) {
        return null; // sin binding
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        crearCanal();

        Intent abrir = new Intent(this, SAMP.class);
        // These flags bring an existing SAMP activity to the front, or reuse it if it is already
        // on top, instead of stacking a new instance.
        abrir.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is needed on recent Android versions, and FLAG_UPDATE_CURRENT keeps the
        // same PendingIntent but refreshes its intent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, abrir,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CANAL);
        builder.setSmallIcon(R.drawable.ic_notificacion);
        builder.setContentTitle("Montecielo");
        builder.setContentText("Sigues conectado. Toca para volver al juego.");
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setSilent(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory("service");
        Notification notificacion = builder.build();

        try {
            // The type is special use from API 34 on. On API 29 to 33 the ServiceCompat call gets
            // type 0, and below 29 the plain framework call is used.
            int tipo = android.os.Build.VERSION.SDK_INT >= 34
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    : 0;
            if (android.os.Build.VERSION.SDK_INT >= 34) ServiceCompat.startForeground(this, ID_NOTIFICACION, notificacion, tipo);
            else if (android.os.Build.VERSION.SDK_INT >= 29) ServiceCompat.startForeground(this, ID_NOTIFICACION, notificacion, tipo);
            else startForeground(ID_NOTIFICACION, notificacion);
        } catch (RuntimeException ex) {
            // If the promotion throws, the service stops itself rather than staying started
            // without a foreground notification.
            stopSelf();
        }

        // After the process is killed, the system does not recreate the service, so a new session
        // has to call iniciar again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // La app se quitó de recientes: se para el servicio y se sale del juego.
        stopSelf();
        // The service is stopped before SAMP.salirComoQuit is called.
        super.onTaskRemoved(rootIntent);
        SAMP.salirComoQuit();
    }

    private void crearCanal() {
        // Notification channels exist only from Android O, so older versions skip this step.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        // When NotificationChannelHelper.existingChannel returns a channel, none is created again.
        if (NotificationChannelHelper.existingChannel(manager) != null) return;
        NotificationChannel canal = ChannelFactory.create();
        NotificationChannelHelper.prepare(canal);
        ChannelFactory.finishSetup(canal);
        manager.createNotificationChannel(canal);
    }

    /** Arranca el servicio; si la plataforma lo rechaza, se ignora. */
    public static void iniciar(Context contexto) {
        // Any RuntimeException from the start is swallowed, so the caller is not told whether the
        // service started.
        try {
            Intent intent = new Intent(contexto, SesionService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // After startForegroundService the service must call startForeground soon, and
                // onStartCommand does that.
                ContextCompat.startForegroundService(contexto, intent);
            } else {
                contexto.startService(intent);
            }
        } catch (RuntimeException ex) {
        }
    }

    /** Detiene el servicio. */
    public static void detener(Context contexto) {
        contexto.stopService(new Intent(contexto, SesionService.class));
    }
}
