package com.google.android.gms.internal.measurement;

import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import app.reporting.meta.AtomicCacheEntry;
import app.reporting.util.ConfigEntry;
import app.socialsdk.dispatch.DeferredTask;

/**
 * Stand-in for Crashlytics' internal serializable custom-keys map, under the repackaged name the
 * code uses (Crashlytics is not served from a public registry). a(key, value) sets one key (a null
 * key throws IllegalArgumentException), marks the keys as changed and queues one write of them on
 * the background worker (app.socialsdk.dispatch.DeferredTask's default kind). Fields: a = internal
 * keys, b = the keys, marked while unwritten, c = the queued write, d = the owning metadata.
 */
public class a2_2 {
    public final boolean a;
    public final AtomicMarkableReference<ConfigEntry> b;
    public final AtomicReference<Runnable> c = new AtomicReference<>(null);
    public final AtomicCacheEntry d;

    public a2_2(AtomicCacheEntry metadata, boolean internal, ConfigEntry keys) {
        this.d = metadata;
        this.a = internal;
        this.b = new AtomicMarkableReference<>(keys, false);
    }

    public void a(String key, String value) {
        synchronized (this) {
            if (!b.getReference().put(key, value)) return;
            b.set(b.getReference(), true);
        }
        Runnable write = new DeferredTask(-1, this);
        if (c.compareAndSet(null, write)) {
            d.workers.background.submit(write);
        }
    }
}
