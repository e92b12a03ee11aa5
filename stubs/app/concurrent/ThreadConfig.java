package app.concurrent;

import android.os.StrictMode;

import java.util.concurrent.ThreadFactory;

import app.dispatch.DispatchTask;

/**
 * Stand-in for firebase-common's thread factory (package-private in that library, which is not on
 * the class path): its threads first take the priority and StrictMode policy (null keeps the
 * thread's own), then run their task (app.dispatch.DispatchTask kind 18).
 */
public class ThreadConfig implements ThreadFactory {
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public ThreadConfig(int priority, StrictMode.ThreadPolicy threadPolicy) {
        this.priority = priority;
        this.threadPolicy = threadPolicy;
    }

    @Override
    public Thread newThread(Runnable task) {
        return new Thread(new DispatchTask(this, 18, task));
    }
}
