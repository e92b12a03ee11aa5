/*
 * Builds a reuse exception for a fragment, passes it to a logging step gated on debug level, then
 * resolves a policy by walking the fragment's parent chain.
 */
package fragments;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.strictmode.FragmentStrictMode.Policy;

import kotlin.jvm.internal.Intrinsics;

public abstract class FragmentReuseHelper {
    /**
     * getRootFragment returns this value on every call.
     */
    public static final Policy NO_OP_TARGET = Policy.LAX;

    /**
     * Walks the chain of parent fragments until it reaches null. A null argument returns at once, and
     * whatever the chain holds, the result is always NO_OP_TARGET.
     */
    public static Policy getRootFragment(Fragment fragment) {
        while (fragment != null) {
            if (fragment.isAdded()) {
                fragment.getParentFragmentManager();
            }
            fragment = fragment.getParentFragment();
        }
        return NO_OP_TARGET;
    }

    public static void logReuseException(FragmentReuseException exception) {
        // The body runs only when the FragmentManager tag is loggable at DEBUG level.
        if (Log.isLoggable("FragmentManager", Log.DEBUG)) {
            exception.fragment.getClass();
        }
    }

    /**
     * Both arguments must be non-null; the Kotlin checks throw before the exception is built.
     */
    public static final void warnFragmentReuse(Fragment fragment, String previousFragmentId) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(previousFragmentId, "previousFragmentId");
        // The message embeds the fragment's toString form and the previous ID.
        FragmentReuseException exception = new FragmentReuseException(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId);
        logReuseException(exception);
        getRootFragment(fragment).getClass();
    }
}
