/*
 * Forwards measurement events to one of two listener shapes chosen at construction: a connector
 * path that passes on only the event name, and a general path that passes on the full event. Both
 * paths end in onMessageTriggered, with message code 2 for the name-only form and 3 for the full
 * form.
 */
package analytics;

import collect.EventSet;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.ConnectorListener;

import app.events.ClxEvent;

import measurement.EventListener;
import measurement.EventNames;

/**
 * type decides how target is read: 0 expects a ConnectorListener, any other value a ListenerHolder. A
 * mismatch fails with ClassCastException on the first event, not at construction.
 */
public final class AnalyticsEventForwarder implements EventListener {
    public final int type;
    public final Object target;

    public AnalyticsEventForwarder(int type_, Object target_) {
        this.type = type_;
        this.target = target_;
    }

    @Override
    public final void onEvent(long timestamp, Bundle params, String origin, String name) {
        Object currentTarget = target;
        switch (type) {
            case 0:
                {
                    ConnectorListener forwarder = (ConnectorListener) currentTarget;
                    // Only names in the connector's own name set pass; any other event is dropped
                    // without a message.
                    if (forwarder.eventNames.contains(name)) {
                        Bundle extras = new Bundle();
                        EventSet excluded = EventFilter.EXCLUDED_EVENTS;
                        // The name is mapped from the source table to the target table; when
                        // translate returns null, the raw name is sent under "events" instead.
                        String mappedName = EventNames.translate(name, EventNames.SOURCE_NAMES, EventNames.TARGET_NAMES);
                        extras.putString("events", mappedName != null ? mappedName : name);
                        forwarder.listener.onMessageTriggered(2, extras);
                    }
                    return;
                }
            default:
                // Events with a null origin, or whose name is in the shared exclusion set, are not
                // forwarded; otherwise the timestamp and params go into the bundle unchanged.
                if (origin != null && !EventFilter.EXCLUDED_EVENTS.contains(name)) {
                    Bundle event = new Bundle();
                    event.putString("name", name);
                    event.putLong("timestampInMillis", timestamp);
                    event.putBundle("params", params);
                    ((ClxEvent) currentTarget).listener.onMessageTriggered(3, event);
                }
                return;
        }
    }
}
