/*
 * Lifecycle callback registered while GameLaunchTask recreates an activity, used to tell when the
 * old instance has been destroyed without having been started again. It compares activities by
 * identity and by the hash saved at construction. When a matching pause arrives after destruction,
 * it posts a PackEntry with code 3 to the front of the main handler, then marks itself handled so
 * this happens at most once.
 */
package app.launch;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import app.future.PackEntry;

/**
 * Sigue el ciclo de vida de una actividad que se está recreando.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public Activity activity;
    /**
     * Saved at construction so a paused activity can be matched against the original even after
     * the reference is cleared.
     */
    public final int activityHash;
    /**
     * Compared by reference with the paused activity's tokenField value; it is cleared once the
     * pause has been acted on.
     */
    public Object pendingToken;
    public boolean started = false;
    public boolean destroyed = false;
    public boolean handled = false;

    public ActivityLifecycleTracker(Activity activity) {
        this.activity = activity;
        this.activityHash = activity.hashCode();
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Identity comparison, so only the tracked instance counts; clearing the reference lets
        // that instance be collected.
        if (this.activity == activity) {
            this.activity = null;
            destroyed = true;
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Acts only after the tracked activity was destroyed, at most once, and never if it was
        // started while being tracked.
        if (!destroyed || handled || started) {
            return;
        }
        Object tracked = this.pendingToken;

        try {
            Object binder = ActivityRecreator.tokenField.get(activity);
            // Both the token identity and the saved hash must match; otherwise the pause belongs
            // to another activity and is ignored.
            if (binder == tracked && activity.hashCode() == this.activityHash) {

                Object binderTrack = ActivityRecreator.mainThreadField.get(activity);

                Handler handler = ActivityRecreator.mainHandler;
                // Posted at the front of the queue, so it runs before messages already waiting on
                // the main handler.
                handler.postAtFrontOfQueue(new PackEntry(binderTrack, 3, binder));
                handled = true;
                this.pendingToken = null;
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // Only the tracked instance sets started, which disables any later pause handling.
        if (this.activity == activity) {
            this.started = true;
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }
}
