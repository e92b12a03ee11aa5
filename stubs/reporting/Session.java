package reporting;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for Crashlytics' internal session state (Crashlytics is not served from a public
 * registry): only the flag that tells a closed session, after which nothing more is recorded.
 */
public class Session {
    public final AtomicBoolean closed = new AtomicBoolean(false);
}
