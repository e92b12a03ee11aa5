/*
 * Supplies a Bundle to the SavedStateRegistry when state is saved, with a choosing how b is read:
 * kind 0 fills a new Bundle from the activity's result registry, other kinds use the
 * SavedStateHandle's own provider.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;

public final class SavedStateSource implements androidx.savedstate.SavedStateRegistry.SavedStateProvider {
    public final int a;
    public final Object b;

    public SavedStateSource(int kind, Object source) {
        this.a = kind;
        this.b = source;
    }

    /**
     * Mode 0 saves state from the activity. Every other mode delegates to the SavedStateHandle.
     */
    @Override
    public final Bundle saveState() {
        switch (this.a) {
            case 0:
                Bundle outState = new Bundle();
                ((ComponentActivity) this.b).getActivityResultRegistry().onSaveInstanceState(outState);
                return outState;
            default:
                // The cast requires b to be a SavedStateHandle whenever a is not 0; otherwise it
                // throws ClassCastException.
                return ((SavedStateHandle) this.b).savedStateProvider().saveState();
        }
    }
}
