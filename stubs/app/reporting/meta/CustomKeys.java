package app.reporting.meta;

import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import app.reporting.util.ConfigEntry;
import app.socialsdk.dispatch.DeferredTask;

/**
 * Stand-in for Crashlytics' internal serializable custom-keys map (Crashlytics is not served from a
 * public registry). setKey(key, value) sets one key (a null key throws IllegalArgumentException),
 * marks the keys as changed and queues one write of them on the background worker
 * (app.socialsdk.dispatch.DeferredTask's default kind). The keys are marked while unwritten.
 */
public class CustomKeys {
    public final boolean internal;
    public final AtomicMarkableReference<ConfigEntry> keys;
    public final AtomicReference<Runnable> pendingWrite = new AtomicReference<>(null);
    public final AtomicCacheEntry metadata;

    public CustomKeys(AtomicCacheEntry metadata, boolean internal, ConfigEntry keys) {
        this.metadata = metadata;
        this.internal = internal;
        this.keys = new AtomicMarkableReference<>(keys, false);
    }

    public void setKey(String key, String value) {
        synchronized (this) {
            if (!keys.getReference().put(key, value)) return;
            keys.set(keys.getReference(), true);
        }
        Runnable write = new DeferredTask(-1, this);
        if (pendingWrite.compareAndSet(null, write)) {
            metadata.workers.background.submit(write);
        }
    }
}
