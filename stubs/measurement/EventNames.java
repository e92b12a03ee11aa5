package measurement;

/**
 * Stand-in for the measurement SDK's event-name tables (the SDK is not served here), as
 * analytics.AnalyticsEventForwarder uses them: translate gives the name at the same place in the
 * target table, or null. The SDK's own tables are not part of this stand-in, so they are empty.
 */
public final class EventNames {
    public static final String[] SOURCE_NAMES = {};
    public static final String[] TARGET_NAMES = {};

    private EventNames() {
    }

    public static String translate(String name, String[] from, String[] to) {
        for (int i = 0; i < Math.min(from.length, to.length); i++) {
            if (from[i].equals(name)) {
                return to[i];
            }
        }
        return null;
    }
}
