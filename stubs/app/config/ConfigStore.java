package app.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics' internal per-session metadata store (Crashlytics is not served from a
 * public registry; nothing is written to disk or sent here): it keeps each session's user id and
 * custom keys (internal keys apart) in memory.
 */
public class ConfigStore {
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, Map<String, String>> keys = new HashMap<>();
    private final Map<String, Map<String, String>> internalKeys = new HashMap<>();

    public synchronized void put(String sessionId, String userId) {
        userIds.put(sessionId, userId);
    }

    public synchronized void putEntries(String sessionId, Map<String, String> entries, boolean internal) {
        (internal ? internalKeys : keys).put(sessionId, new HashMap<>(entries));
    }
}
