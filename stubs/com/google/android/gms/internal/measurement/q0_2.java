package com.google.android.gms.internal.measurement;

/**
 * Stand-in for one of the measurement SDK's client tasks (the measurement SDK is not served here),
 * used by measurement.AppMeasurementProxy: the conditional-user-properties query. With no measurement service to ask, it
 * answers nothing, so the caller falls back to its default at once.
 */
public class q0_2 implements Runnable {
    private final U_2 receiver;

    public q0_2(m0_2 client, String origin, String name, U_2 receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.a(null);
    }
}
