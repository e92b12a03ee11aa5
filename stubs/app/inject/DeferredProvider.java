package app.inject;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Stand-in for firebase-components' optional provider (package-private in the served library, so
 * the merged app.dispatch.DispatchTask kind 16, which sets its provider once, can't reach it): it
 * answers null until a provider is set, then that provider's value.
 */
public class DeferredProvider implements Provider {
    public static final Provider EMPTY = () -> null;

    public volatile Provider delegate = EMPTY;
    public Deferred.DeferredHandler handler = provider -> { };

    @Override
    public Object get() {
        return delegate.get();
    }
}
