package com.google.android.gms.internal.measurement;

/**
 * Stand-in for one of the measurement SDK's client tasks (the measurement SDK is not served here),
 * used by measurement.AppMeasurementProxy: the maximum-user-properties query. With no measurement service to ask, it
 * answers nothing, so the caller falls back to its default at once.
 */
public class MaxUserPropertiesQuery implements Runnable {
    private final BundleReceiver receiver;

    public MaxUserPropertiesQuery(MeasurementClient client, String name, BundleReceiver receiver, int kind) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.send(null);
    }
}
