package app.reporting.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics' internal custom-keys map (Crashlytics is not served from a public
 * registry): at most maxEntries keys, keys and values trimmed and cut to maxLength characters.
 */
public class ConfigEntry {
    public final Map<String, String> values = new HashMap<>();
    private final int maxEntries;
    private final int maxLength;

    public ConfigEntry(int maxEntries, int maxLength) {
        this.maxEntries = maxEntries;
        this.maxLength = maxLength;
    }

    /** Trims the text and cuts it to at most limit characters; null stays null. */
    public static String truncate(int limit, String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        return trimmed.length() > limit ? trimmed.substring(0, limit) : trimmed;
    }

    /** Sets one key; returns false when nothing changed or the map is full. */
    public synchronized boolean put(String key, String value) {
        if (key == null) throw new IllegalArgumentException("Custom attribute key must not be null.");
        String name = truncate(maxLength, key);
        String text = value == null ? "" : truncate(maxLength, value);
        if (values.containsKey(name)) {
            if (text.equals(values.get(name))) return false;
        } else if (values.size() >= maxEntries) {
            return false;
        }
        values.put(name, text);
        return true;
    }
}
