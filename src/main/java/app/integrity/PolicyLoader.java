/*
 * Caches the latest scan report for 60 seconds and merges concurrent requests into one scan.
 * request either posts the cached report to the caller on the main thread, or queues the callback
 * and starts a scan on the single-thread executor if none is running. deliverResult, called from
 * LaunchTask and RepairTask, stores the report, clears refreshing and posts it to every pending
 * and registered callback. All shared fields are read and written only under the class lock.
 */
package app.integrity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.dispatch.DispatchTask;
import app.voice.VoiceCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PolicyLoader {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ArrayList pendingListeners = new ArrayList();
    public static final LinkedHashSet listeners = new LinkedHashSet();
    public static ScanReport lastPolicy;
    public static long lastUpdateMillis;
    public static boolean refreshing;

    public static void deliverResult(ScanReport policy) {
        // The set removes duplicate callbacks held in both collections. It is filled under the
        // lock but posted after the lock is released.
        Set set = new LinkedHashSet();
        synchronized (PolicyLoader.class) {
            lastPolicy = policy;
            lastUpdateMillis = SystemClock.elapsedRealtime();
            refreshing = false;
            ArrayList pending = pendingListeners;
            set.addAll(pending);
            set.addAll(listeners);
            pending.clear();
        }
        mainHandler.post(new DispatchTask(set, 6, policy));
    }

    public static void request(Context context, VoiceCallback callback) {
        synchronized (PolicyLoader.class) {
            // A null report never counts as cached, so a failed scan is retried on the next
            // request. Example: a report delivered at 100000 ms is reused for a request at 159999
            // ms, but a request at 160000 ms scans again.
            if (lastPolicy != null && SystemClock.elapsedRealtime() - lastUpdateMillis < 60000) {
                ScanReport cached = lastPolicy;
                mainHandler.post(new DispatchTask(callback, 5, cached));
                return;
            }
            ArrayList pending = pendingListeners;
            pending.add(callback);
            // A scan is already running, and its deliverResult will also reach this callback.
            if (refreshing) return;
            refreshing = true;
        }
        // Passing the application context keeps the background task from holding a reference to a
        // caller's Activity.
        Context appContext = context.getApplicationContext();
        executor.execute(new LaunchTask(appContext, 0));
    }

    /**
     * Removing the callback from both collections stops it from receiving later results. A
     * dispatch that was already posted still holds its own copy of the set.
     */
    public static void removeListener(VoiceCallback callback) {
        synchronized (PolicyLoader.class) {
            listeners.remove(callback);
            pendingListeners.remove(callback);
        }
    }
}
