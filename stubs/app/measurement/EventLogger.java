package app.measurement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import measurement.EventListener;

/**
 * Stand-in for the measurement SDK's public entry class (the SDK is not served here), as
 * app.analytics.ChannelRegistry uses it: log(listener) registers a listener for logged events.
 * No measurement service stands behind it, so no event ever reaches the listeners.
 */
public class EventLogger {
    public final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public void log(EventListener listener) {
        listeners.add(listener);
    }
}
