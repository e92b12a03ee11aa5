/*
 * The three small tasks that GameLaunchTask's action 0 and ActivityLifecycleTracker post while an
 * activity is recreated before API 28 (androidx.core's ActivityRecreator lambdas): 1 hands the
 * tracker the token to watch, 2 unregisters the tracker, 3 stops the old activity on its thread.
 */
package app.future;

import android.app.Application;

import app.launch.ActivityLifecycleTracker;
import app.launch.ActivityRecreator;

public final class PackEntry implements Runnable {
    public final Object first;
    public final int code;
    public final Object second;

    public PackEntry(Object first, int code, Object second) {
        this.first = first;
        this.code = code;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (code) {
            case 1:
                ((ActivityLifecycleTracker) first).pendingToken = second;
                return;
            case 2:
                ((Application) first).unregisterActivityLifecycleCallbacks((ActivityLifecycleTracker) second);
                return;
            default:
                // first is the activity thread, second the old activity's token.
                try {
                    if (ActivityRecreator.performStopActivity3ParamsMethod != null) {
                        ActivityRecreator.performStopActivity3ParamsMethod.invoke(first, second, false, "AppCompat recreation");
                    } else {
                        ActivityRecreator.performStopActivity2ParamsMethod.invoke(first, second, false);
                    }
                } catch (RuntimeException e) {
                    // The platform's own failure to stop is passed on; anything else is ignored.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null
                            && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                } catch (Throwable ignored) {
                }
        }
    }
}
