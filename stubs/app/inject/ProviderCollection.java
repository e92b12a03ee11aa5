package app.inject;

import com.google.firebase.inject.Provider;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for firebase-components' lazy set (package-private in the served library, so the merged
 * app.dispatch.DispatchTask kind 17, which adds a provider to it, can't reach it): providers wait
 * in pendingProviders until the values are first read, then each new one is resolved at once.
 */
public class ProviderCollection implements Provider<Set<Object>> {
    public Set<Provider> pendingProviders = new HashSet<>();
    public Set<Object> values;

    @Override
    public synchronized Set<Object> get() {
        if (values == null) {
            values = new HashSet<>();
            for (Provider provider : pendingProviders) values.add(provider.get());
            pendingProviders = null;
        }
        return values;
    }
}
