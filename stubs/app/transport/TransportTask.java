package app.transport;

import com.google.android.datatransport.Transport;

/**
 * Stand-in for Crashlytics' internal report queue (Crashlytics is not served from a public
 * registry): it holds the data-transport Transport that app.dispatch.DispatchTask's default kind
 * flushes at the highest priority.
 */
public class TransportTask {
    public final Transport<?> transport;

    public TransportTask(Transport<?> transport) {
        this.transport = transport;
    }
}
