/*
 * Holds one pending runnable and runs it from a draw callback of the activity's decor view. It
 * stops listening once the activity has reported full draw, or once a ten-second deadline passes.
 * execute stores the task and asks for a redraw, onDraw runs and clears the task, and run detaches
 * the listener. The p flag chooses between requesting an invalidate directly and posting the
 * deferred task on the next animation frame.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import app.socialsdk.dispatch.DeferredTask;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

public final class FullyDrawnExecutor implements Executor, ViewTreeObserver.OnDrawListener, Runnable {
    public final ComponentActivity q;
    /**
     * Uptime deadline, set to creation time plus 10000 ms; after it, onDraw stops listening even
     * with no task pending.
     */
    public final long n;
    /**
     * Only one task is kept, so a second execute before a draw replaces the first.
     */
    public Runnable o;
    public boolean p;

    public FullyDrawnExecutor(ComponentActivity activity) {
        this.q = activity;
        this.n = SystemClock.uptimeMillis() + 10000;
    }

    @Override
    public final void execute(Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "runnable");
        this.o = runnable;
        View decorView = this.q.getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "window.decorView");
        if (this.p) {
            // invalidate may only be called on the UI thread, so other threads use postInvalidate.
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new DeferredTask(9, this));
    }

    @Override
    public final void onDraw() {
        boolean z;
        Runnable runnable = this.o;
        if (runnable != null) {
            runnable.run();
            this.o = null;
            z = this.q.getFullyDrawnReporter().isFullyDrawnReported();
            if (z) {
                this.p = false;
                // Removal is posted rather than done here because the platform's ViewTreeObserver
                // rejects removing a draw listener while draw listeners are being dispatched.
                this.q.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        // Example with no task pending: an executor created at uptime 1000 ms detaches on the
        // first draw after 11000 ms.
        if (SystemClock.uptimeMillis() > this.n) {
            this.p = false;
            this.q.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void run() {
        this.q.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
