/*
 * Sets up process-wide services when the app starts. It first hands the application context to
 * CrashLogger, then installs a CrashHandler as the default uncaught-exception handler. It then
 * creates the notification channel and registers a persisted periodic AvisosJob under job id 7317.
 * Channel and job setup run inside one try block, so a failure there is logged rather than
 * stopping startup.
 */
package es.caldetro.launcher;

import app.notification.NotificationHelper;

import app.crash.CrashHandler;
import app.crash.CrashLogger;

import app.strings.StringDecoder;

import android.app.Application;
import android.content.Context;

import es.caldetro.launcher.avisos.AvisosJob;

/**
 * Application init class.
 * Installs CrashHandler, creates the notification channel,
 * and schedules AvisosJob for background polling.
 */
public class VidaRolApp extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();

        // Initialize crash log context before anything else
        Object lock = CrashLogger.lock;
        // The context is set before the handler is installed, so any crash logged from here on has
        // a context available.
        CrashLogger.appContext = getApplicationContext();

        // Install uncaught exception handler
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping the install when a CrashHandler is already the default avoids wrapping one
        // CrashHandler inside another.
        if (!(original instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(original));
        }

        int notificationId = NotificationHelper.notificationId;
        // Notification channel + AvisosJob scheduling
        try {
            Context ctx = getApplicationContext();
            NotificationHelper.createNotificationChannel(ctx);

            // Schedule AvisosJob every 3 h, requires network + persisted across reboots
            android.app.job.JobScheduler js = (android.app.job.JobScheduler)
                    ctx.getSystemService(StringDecoder.decode(-22959519100424L));
            if (js != null) {
                boolean alreadyScheduled = false;
                // Scheduling an id that already exists replaces that job and restarts its period,
                // so the pending job is left as it is.
                for (android.app.job.JobInfo job : js.getAllPendingJobs()) {
                    if (job.getId() == 7317) {
                        alreadyScheduled = true;
                        break;
                    }
                }
                if (!alreadyScheduled) {
                    // The period is 3 × 60 × 60 × 1000 = 10,800,000 ms.
                    android.app.job.JobInfo job = new android.app.job.JobInfo.Builder(
                            7317,
                            new android.content.ComponentName(ctx, AvisosJob.class))
                            .setPeriodic(3L * 60L * 60L * 1000L)  // 3 hours
                            .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
                            .setPersisted(true)
                            .build();
                    js.schedule(job);
                }
            }
        } catch (Throwable t) {
            // Throwable is caught, not just Exception, so even errors here are logged and not
            // thrown.
            CrashLogger.writeLogEntry(StringDecoder.decode(-23015353675272L),
                    StringDecoder.decode(-23045418446344L), t);
        }
    }
}
