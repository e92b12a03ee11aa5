/*
 * Runs periodic background checks that raise local notifications, with each kind throttled by
 * timestamps kept in SharedPreferences. onStartJob hands the job to a DispatchTask on a new
 * thread, and checkNotices does the checks. The first check fetches a manifest at most every 6
 * hours and notifies once per new request code and per changed text. The second check sends a
 * reminder in the evening after 48 hours, at most every 20 hours, and includes a player count from
 * a server query when the count is high enough.
 */
package es.caldetro.launcher.avisos;

import app.strings.StringDecoder;

import app.backup.ContentManifestLoader;
import app.backup.ServerQuery;
import app.notification.DispatchTask;
import app.notification.NotificationHelper;
import app.update.UpdateManifest;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public final class AvisosJob extends JobService {

    @Override
    public final boolean onStartJob(JobParameters params) {
        Context ctx = getApplicationContext();
        // The work runs on its own thread because JobService callbacks arrive on the main thread;
        // returning true tells the system that the job is still running after this method returns.
        new Thread(new DispatchTask(this, ctx, params, 0), StringDecoder.decode(-24771995299336L)).start();
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job when it is stopped early.
        return true;
    }

    public static void checkNotices(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(StringDecoder.decode(-24836419808776L), 0);
        long now = System.currentTimeMillis();
        long last = prefs.getLong(StringDecoder.decode(-24900844318216L), 0L);
        // Manifest check at most every 6 hours
        if (now - last >= 21600000L) {
            // The timestamp is stored before the fetch, so a failed or slow fetch still waits the
            // full 6 hours (21600000 ms) before trying again.
            prefs.edit().putLong(StringDecoder.decode(-24926614121992L), now).apply();
            try {
                // The outer catch swallows fetch failures, and the inner catch swallows
                // notification and preference errors, so neither stops the reminder check below.
                UpdateManifest m = ContentManifestLoader.fetchManifest(ctx);
                int requestCode = m.requestCode;
                try {
                    // The code must be above 81 and above the stored value, and it is stored right
                    // after notifying. For example, with manifest 85 and stored 0 it notifies and
                    // stores 85; a later run that sees 85 again stays silent.
                    if (requestCode > 81 && prefs.getInt(StringDecoder.decode(-24952383925768L), 0) < requestCode) {
                        NotificationHelper.showNotification(ctx, 1, StringDecoder.decode(-25016808435208L), StringDecoder.decode(-25128477584904L) + requestCode + StringDecoder.decode(-25214376930824L));
                        prefs.edit().putInt(StringDecoder.decode(-25493549805064L), requestCode).apply();
                    }

                    String positiveText = m.positiveText;
                    if (positiveText != null && !positiveText.equals(prefs.getString(StringDecoder.decode(-25557974314504L), StringDecoder.decode(-25622398823944L)))) {
                        String savedPositive = prefs.getString(StringDecoder.decode(-25626693791240L), StringDecoder.decode(-25691118300680L));
                        // Only notify when a previous value was already stored
                        if (!savedPositive.isEmpty()) {
                            // The notification text is built from negativeText, while the value
                            // compared and stored is positiveText.
                            NotificationHelper.showNotification(ctx, 2, StringDecoder.decode(-25695413267976L), m.negativeText + StringDecoder.decode(-25789902548488L));
                        }

                        prefs.edit().putString(StringDecoder.decode(-26004650913288L), m.positiveText).apply();
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
        }

        long lastAppLaunch = prefs.getLong(StringDecoder.decode(-26069075422728L), 0L);
        // Field 11 is Calendar.HOUR_OF_DAY, so the window below covers hours 18 through 21 on the
        // 24-hour clock.
        int hour = Calendar.getInstance().get(11);
        // At least 48 hours since the stored time, between 18:00 and 22:00
        if (lastAppLaunch > 0L && now - lastAppLaunch >= 172800000L && hour >= 18 && hour < 22) {
            long lastNag = prefs.getLong(StringDecoder.decode(-26120615030280L), 0L);
            // At most one reminder every 20 hours
            if (now - lastNag >= 72000000L) {
                // -1 marks an unknown count. It stays -1 when the query throws, returns null, has
                // a null second element or holds a non-numeric value, because parseInt failing
                // skips the assignment.
                int playerCount = -1;
                try {
                    ServerQuery q = new ServerQuery(StringDecoder.decode(-26885119208968L), 7777);
                    String[] players = q.queryServerInfo();
                    if (q.socket != null) {
                        q.socket.close();
                    }

                    if (players != null) {
                        String val = players[1];
                        if (val != null) {
                            playerCount = Integer.parseInt(val);
                        }
                    }
                } catch (Exception ignored) {
                }

                // The player-count message is used only for counts of 5 or more. For example, "7"
                // gives the count message, while 3 or -1 give the generic text.
                String message = playerCount >= 5 ? (playerCount + StringDecoder.decode(-26176449605128L)) : StringDecoder.decode(-26477097315848L);
                NotificationHelper.showNotification(ctx, 3, StringDecoder.decode(-26747680255496L), message);
                // The reminder time is recorded even when the server query failed, so the next
                // reminder waits another 20 hours.
                prefs.edit().putLong(StringDecoder.decode(-26829284634120L), now).apply();
            }
        }

    }

}
