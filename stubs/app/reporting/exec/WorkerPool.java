package app.reporting.exec;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Crashlytics' internal workers (Crashlytics is not served from a public registry):
 * the one background thread on which metadata writes run in order.
 */
public class WorkerPool {
    public final ExecutorService background = Executors.newSingleThreadExecutor();
}
