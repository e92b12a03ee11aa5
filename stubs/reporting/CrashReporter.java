package reporting;

import android.content.Context;

import app.reporting.meta.AtomicCacheEntry;
import handlers.ExceptionHandler;

/**
 * Stand-in for Crashlytics' internal crash controller (Crashlytics is not served from a public
 * registry), with the members that the merged DispatchTasks use: the user metadata of the current
 * session, the app context, the session, the handler that records a non-fatal error, and the
 * current session id (null without metadata).
 */
public class CrashReporter {
    public final AtomicCacheEntry metadata;
    public final Context context;
    public Session session;
    public final ExceptionHandler handler;

    public CrashReporter(Context context, AtomicCacheEntry metadata, ExceptionHandler handler) {
        this.context = context;
        this.metadata = metadata;
        this.handler = handler;
    }

    public String currentSessionId() {
        return metadata == null ? null : metadata.key;
    }
}
