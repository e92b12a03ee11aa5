package com.google.android.gms.internal.measurement;

/**
 * Stand-in for one of the measurement SDK's client tasks (the measurement SDK is not served here),
 * used by measurement.AppMeasurementProxy: beginning or ending an ad unit exposure (kind picks which). There is no measurement service to send it to,
 * so it does nothing.
 */
public class AdExposureTask implements Runnable {
    public AdExposureTask(MeasurementClient client, String adUnitId, int kind) {
    }

    @Override
    public void run() {
    }
}
