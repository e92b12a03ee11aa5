package actions;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.crash.CrashLogger;
import app.dispatch.IntDispatchTask;

import es.caldetro.launcher.SplashActivity;
import es.caldetro.launcher.UpdateService;

/**
 * Steps of the splash, chosen by kind: 0 (startup thread) imports pending crash reports and
 * hands their count to the UI thread, 1 hides the GL surface once the GPU is known, 2 binds
 * UpdateService.
 */
public final class ActivityTask implements Runnable {
    public final SplashActivity activity;
    public final int kind;

    public ActivityTask(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SplashActivity activity = this.activity;
        switch (kind) {
            case 0:
                int crashes = CrashLogger.processPendingExits(activity);
                activity.runOnUiThread(new IntDispatchTask(crashes, 2, activity));
                return;
            case 1:
                activity.glView.setVisibility(View.GONE);
                return;
            default:
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.serviceBound = activity.bindService(new Intent(activity, UpdateService.class),
                        activity.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
