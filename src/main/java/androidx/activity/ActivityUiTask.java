/*
 * Runs one of two actions on a ComponentActivity, chosen by n when the task is built. A value of 0
 * refreshes the options menu. Any other value runs back-press handling and absorbs two known
 * failures.
 */
package androidx.activity;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityUiTask implements Runnable {
    public final int n;
    public final ComponentActivity o;

    public ActivityUiTask(ComponentActivity owner, int v) {
        this.n = v;
        this.o = owner;
    }

    @Override
    public final void run() {
        // Every n other than 0 goes to the back-press branch.
        switch (this.n) {
            case 0:
                this.o.invalidateMenu();
                return;
            default:
                ComponentActivity view = this.o;
                try {
                    view.onBackPressed();
                } catch (IllegalStateException e) {
                    // The message must match exactly, so only the state-already-saved case is
                    // absorbed and any other IllegalStateException propagates.
                    if (!Intrinsics.areEqual(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                } catch (NullPointerException e) {
                    // Likewise, only the case of the null fragment host handler is absorbed; every
                    // other NullPointerException is rethrown.
                    if (!Intrinsics.areEqual(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e;
                    }
                }
                return;
        }
    }
}
