package entries;

import java.util.Map;

/**
 * Stand-in for Crashlytics' internal event metadata (Crashlytics is not served from a public
 * registry): the session id, the time in whole seconds and the custom keys of one recorded error.
 */
public class ReportEntry {
    public final String sessionId;
    public final long seconds;
    public final Map keys;

    public ReportEntry(String sessionId, long seconds, Map keys) {
        this.sessionId = sessionId;
        this.seconds = seconds;
        this.keys = keys;
    }
}
