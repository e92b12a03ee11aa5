package com.google.android.gms.internal.measurement;

/**
 * Stand-in for one of the measurement SDK's client tasks (the measurement SDK is not served here),
 * used by measurement.AppMeasurementProxy: the user-properties query. With no measurement service to ask, it
 * answers nothing, so the caller falls back to its default at once.
 */
public class UserPropertiesQuery implements Runnable {
    private final BundleReceiver receiver;

    public UserPropertiesQuery(MeasurementClient client, String origin, String name, boolean includeInternal, BundleReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.send(null);
    }
}
