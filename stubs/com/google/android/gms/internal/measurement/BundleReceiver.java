package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the measurement SDK's blocking answer receiver (the measurement SDK is not served
 * here), used by measurement.AppMeasurementProxy: a task hands it the service's answer and the
 * caller waits for it a given time.
 */
public class BundleReceiver {
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile Bundle answer;

    /** Hands over the answer (null for none) and wakes the caller. */
    public void send(Bundle answer) {
        this.answer = answer;
        answered.countDown();
    }

    /** Waits up to the given milliseconds and returns the answer, or null when none came. */
    public Bundle waitFor(long timeoutMillis) {
        try {
            answered.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return answer;
    }

    /** The answer's "value" entry when it is of the given type, else null. */
    public static Object valueOf(Bundle answer, Class<?> type) {
        Object value = answer == null ? null : answer.get("value");
        return type.isInstance(value) ? value : null;
    }
}
