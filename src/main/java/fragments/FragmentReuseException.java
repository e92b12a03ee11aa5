package fragments;

import androidx.fragment.app.Fragment;

import runtime.Checks;

/**
 * Unchecked exception, so throwers need not declare it. It carries the fragment involved.
 */
public final class FragmentReuseException extends RuntimeException {
    public final Fragment fragment;

    public FragmentReuseException(Fragment fragment, String message) {
        super(message);
        Checks.checkNotNull(fragment, "fragment");
        this.fragment = fragment;
    }
}
