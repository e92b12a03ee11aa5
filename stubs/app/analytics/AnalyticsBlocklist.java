package app.analytics;

import collect.EventSet;

/**
 * Stand-in for the Firebase analytics connector's list of origins that may not register a listener
 * (the connector is not served here), as app.analytics.ChannelRegistry reads it. The connector's
 * own list is not part of this stand-in, so it starts empty.
 */
public final class AnalyticsBlocklist {
    public static final EventSet NAMES = new EventSet();

    private AnalyticsBlocklist() {
    }
}
