package app.reporting;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Crashlytics internal that keeps named on/off flags (Crashlytics is not served from
 * a public registry; app.dispatch.DispatchTask kind 20 clears one). Kept in memory.
 */
public class FlagStore {
    private final Map<String, Boolean> flags = new HashMap<>();

    public synchronized void setFlag(String key, Boolean value) {
        flags.put(key, value);
    }
}
