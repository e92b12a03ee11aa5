/*
 * A runtime exception that carries the fragment it concerns alongside its message, and rejects a
 * null fragment through the Kotlin null check.
 */
package fragments;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentReuseException extends RuntimeException {
    public final Fragment fragment;

    public FragmentReuseException(Fragment fragment, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        this.fragment = fragment;
    }
}
