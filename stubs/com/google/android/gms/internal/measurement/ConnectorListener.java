package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.HashSet;

/**
 * Stand-in for a merged measurement/analytics-connector class (the SDK is not served here), as
 * app.analytics.ChannelRegistry and analytics.AnalyticsEventForwarder use it: the "fiam" channel
 * (eventNames, and listener, which is told of them) and the connector listener whose onMessageTriggered(id, extras) hands a
 * message to whoever registered it. Nothing registers one here, so onMessageTriggered has no one to tell.
 */
public class ConnectorListener {
    public final int kind;
    public HashSet<String> eventNames;
    public ConnectorListener listener;

    public ConnectorListener(int kind, boolean unused) {
        this.kind = kind;
    }

    public void onMessageTriggered(int id, Bundle extras) {
    }
}
