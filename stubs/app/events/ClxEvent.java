package app.events;

import com.google.android.gms.internal.measurement.ConnectorListener;

/**
 * Stand-in for a merged Firebase analytics-connector class (the connector is not served here), as
 * app.analytics.ChannelRegistry builds it: kind 23 is the "clx" channel, whose listener field holds the listener
 * that analytics.AnalyticsEventForwarder tells of each event.
 */
public class ClxEvent {
    public final int kind;
    public ConnectorListener listener;

    public ClxEvent(int kind) {
        this.kind = kind;
    }
}
