package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/**
 * Stand-in for one of the measurement SDK's client tasks (the measurement SDK is not served here),
 * used by measurement.AppMeasurementProxy: logging an event. There is no measurement service to send it to,
 * so it does nothing.
 */
public class LogEventTask implements Runnable {
    public LogEventTask(MeasurementClient client, String origin, String name, Bundle params, int kind) {
    }

    @Override
    public void run() {
    }
}
