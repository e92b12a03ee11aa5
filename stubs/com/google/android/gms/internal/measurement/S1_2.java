package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/**
 * Stand-in for a merged measurement/analytics-connector class (the SDK is not served here), as
 * app.analytics.ChannelRegistry and analytics.AnalyticsEventForwarder use it: the "fiam" channel
 * (o = its event names, p = its listener) and the connector listener whose k(id, extras) hands a
 * message to whoever registered it. Nothing registers one here, so k has no one to tell.
 */
public class S1_2 {
    public final int kind;
    public Object o;
    public Object p;

    public S1_2(int kind, boolean unused) {
        this.kind = kind;
    }

    public void k(int id, Bundle extras) {
    }
}
