package fragments;

import android.util.Log;

import androidx.fragment.app.Fragment;

import runtime.Checks;

public abstract class FragmentReuseHelper {
    public static final FragmentPolicy NO_OP_TARGET = FragmentPolicy.DEFAULT;

    /**
     * Walks the chain through H until it reaches null. A null argument returns at once, and
     * whatever the chain holds, the result is always NO_OP_TARGET.
     */
    public static FragmentPolicy getRootFragment(Fragment fragment) {
        while (fragment != null) {
            if (fragment.j()) {
                fragment.g();
            }
            fragment = fragment.H;
        }
        return NO_OP_TARGET;
    }

    public static void logReuseException(FragmentReuseException exception) {
        if (Log.isLoggable("FragmentManager", Log.DEBUG)) {
            exception.fragment.getClass();
        }
    }

    public static final void warnFragmentReuse(Fragment fragment, String previousFragmentId) {
        Checks.checkNotNull(fragment, "fragment");
        Checks.checkNotNull(previousFragmentId, "previousFragmentId");
        // The exception is only handed to logging and never thrown, so the caller carries on after
        // the warning.
        FragmentReuseException exception = new FragmentReuseException(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId);
        logReuseException(exception);
        getRootFragment(fragment).getClass();
    }
}
