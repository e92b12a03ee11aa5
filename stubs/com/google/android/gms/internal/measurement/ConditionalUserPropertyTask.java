package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/**
 * Stand-in for one of the measurement SDK's client tasks (the measurement SDK is not served here),
 * used by measurement.AppMeasurementProxy: setting a conditional user property. There is no measurement service to send it to,
 * so it does nothing.
 */
public class ConditionalUserPropertyTask implements Runnable {
    public ConditionalUserPropertyTask(MeasurementClient client, Bundle properties, int kind) {
    }

    @Override
    public void run() {
    }
}
