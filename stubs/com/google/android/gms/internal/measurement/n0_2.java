package com.google.android.gms.internal.measurement;

/**
 * Stand-in for one of the measurement SDK's client tasks (the measurement SDK is not served here),
 * used by measurement.AppMeasurementProxy: the maximum-user-properties query. With no measurement service to ask, it
 * answers nothing, so the caller falls back to its default at once.
 */
public class n0_2 implements Runnable {
    private final U_2 receiver;

    public n0_2(m0_2 client, String name, U_2 receiver, int kind) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.a(null);
    }
}
