package analytics;

import collect.EventSet;

/**
 * Stand-in for the Firebase analytics connector's event rules (the connector is not served here),
 * as analytics.AnalyticsEventForwarder reads them: the event names it never forwards. The
 * connector's own list is not part of this stand-in, so it starts empty.
 */
public final class EventFilter {
    public static final EventSet EXCLUDED_EVENTS = new EventSet();

    private EventFilter() {
    }
}
