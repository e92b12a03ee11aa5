/*
 * Reacts to lifecycle events in a way chosen by n. With 0, it cancels pending input on the
 * activity's window at stop. With 1, it clears the activity's view models on a real destroy. With
 * any other value, it opens and closes a saved-state registry for saving around start and stop. o
 * holds the activity or the registry to match.
 */
package androidx.activity;

import android.view.View;
import android.view.Window;

import kotlin.jvm.internal.Intrinsics;

public final class StateObserver implements androidx.lifecycle.LifecycleEventObserver {
    public final int n;
    public final Object o;

    public StateObserver(int v, Object object) {
        this.n = v;
        this.o = object;
    }

    @Override
    public final void onStateChanged(androidx.lifecycle.LifecycleOwner source, androidx.lifecycle.Lifecycle.Event event) {
        switch (this.n) {
            case 0:
                if (event == androidx.lifecycle.Lifecycle.Event.ON_STOP) {
                    Window window = ((ComponentActivity) this.o).getWindow();
                    // peekDecorView returns the existing view without creating one, so a window
                    // whose decor view was never created is left alone.
                    View peekDecorView = window != null ? window.peekDecorView() : null;
                    if (peekDecorView != null) {
                        peekDecorView.cancelPendingInputEvents();
                    }
                }
                return;
            case 1:
                // A destroy during a configuration change keeps the store, so view models survive
                // into the recreated activity.
                if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY && !((ComponentActivity) this.o).isChangingConfigurations()) {
                    ((ComponentActivity) this.o).getViewModelStore().clear();
                }
                return;
            default:
                androidx.savedstate.SavedStateRegistry registry = (androidx.savedstate.SavedStateRegistry) this.o;
                Intrinsics.checkNotNullParameter(registry, "this$0");
                // Saving is allowed only between ON_START and ON_STOP; every other event leaves
                // the flag unchanged.
                if (event == androidx.lifecycle.Lifecycle.Event.ON_START) {
                    registry.setAllowingSavingState$savedstate_release(true);
                    return;
                } else {
                    if (event == androidx.lifecycle.Lifecycle.Event.ON_STOP) {
                        registry.setAllowingSavingState$savedstate_release(false);
                        return;
                    }
                    return;
                }
        }
    }
}
