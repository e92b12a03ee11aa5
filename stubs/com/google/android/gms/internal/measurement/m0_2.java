package com.google.android.gms.internal.measurement;

/**
 * Stand-in for the Play services measurement SDK's client (the measurement SDK is not served here),
 * used by measurement.AppMeasurementProxy: b() runs each task it is handed at once. No measurement
 * service stands behind it, so the tasks send nothing and answer nothing.
 */
public class m0_2 {
    /** Counter that the proxy adds to the event ids it makes up when no id comes back. */
    public long f;

    public void b(Runnable task) {
        task.run();
    }
}
