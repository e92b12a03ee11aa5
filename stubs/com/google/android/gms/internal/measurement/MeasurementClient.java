package com.google.android.gms.internal.measurement;

/**
 * Stand-in for the Play services measurement SDK's client (the measurement SDK is not served here),
 * used by measurement.AppMeasurementProxy: execute() runs each task it is handed at once. No measurement
 * service stands behind it, so the tasks send nothing and answer nothing.
 */
public class MeasurementClient {
    /** Counter that the proxy adds to the event ids it makes up when no id comes back. */
    public long eventIdCounter;

    public void execute(Runnable task) {
        task.run();
    }
}
