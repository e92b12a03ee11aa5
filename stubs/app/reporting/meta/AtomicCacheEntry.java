package app.reporting.meta;

import java.util.concurrent.atomic.AtomicMarkableReference;

import app.config.ConfigStore;
import app.reporting.exec.WorkerPool;
import app.reporting.util.ConfigEntry;

/**
 * Stand-in for Crashlytics' internal user metadata of one session (Crashlytics is not served from
 * a public registry), with the members that the merged tasks use: the user id (marked while it is
 * not yet written; app.dispatch.DispatchTask kind 21 sets it, app.socialsdk.dispatch.DeferredTask
 * kind 18 writes it), the custom keys, the workers, the store and the session id (key).
 */
public class AtomicCacheEntry {
    public final AtomicMarkableReference<String> cache = new AtomicMarkableReference<>(null, false);
    public final WorkerPool workers;
    public final ConfigStore store;
    public final String key;
    public final CustomKeys keys;

    public AtomicCacheEntry(String sessionId, ConfigStore store, WorkerPool workers) {
        this.key = sessionId;
        this.store = store;
        this.workers = workers;
        this.keys = new CustomKeys(this, false, new ConfigEntry(64, 1024));
    }
}
