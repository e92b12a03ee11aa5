package com.google.android.gms.internal.measurement;

/**
 * Stand-in for one of the measurement SDK's client tasks (the measurement SDK is not served here),
 * used by measurement.AppMeasurementProxy: the queries for one string or id (kind picks which). With no measurement service to ask, it
 * answers nothing, so the caller falls back to its default at once.
 */
public class ValueQuery implements Runnable {
    private final BundleReceiver receiver;

    public ValueQuery(MeasurementClient client, BundleReceiver receiver, int kind) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.send(null);
    }
}
