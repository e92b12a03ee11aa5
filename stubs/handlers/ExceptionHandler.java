package handlers;

import java.util.ArrayList;
import java.util.List;

import entries.ReportEntry;

/**
 * Stand-in for Crashlytics' internal handler that records an error as an event of the session
 * (Crashlytics is not served from a public registry and nothing is sent here): it keeps each
 * recorded event in memory.
 */
public class ExceptionHandler {
    /** One recorded error, as handle() received it. */
    public static final class Recorded {
        public final Throwable error;
        public final String threadName;
        public final String type;
        public final ReportEntry entry;
        public final boolean allThreads;

        Recorded(Throwable error, String threadName, String type, ReportEntry entry, boolean allThreads) {
            this.error = error;
            this.threadName = threadName;
            this.type = type;
            this.entry = entry;
            this.allThreads = allThreads;
        }
    }

    public final List<Recorded> recorded = new ArrayList<>();

    public synchronized void handle(Throwable error, Thread thread, String type, ReportEntry entry, boolean allThreads) {
        recorded.add(new Recorded(error, thread.getName(), type, entry, allThreads));
    }
}
