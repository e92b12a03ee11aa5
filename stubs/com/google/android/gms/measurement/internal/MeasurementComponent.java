// Stand-in for a Play services measurement internal (the measurement SDK is not served here),
// with the members that the merged part of app.permission.PermissionHost uses: the component that
// owns the shared services, and its checks that a service was created and initialized.
package com.google.android.gms.measurement.internal;

import android.content.Context;

import com.google.android.gms.common.util.Clock;

public class MeasurementComponent {
    public Context context;
    public Clock clock;
    public MeasurementQueue taskQueue;
    public Handlers handlers;
    public ServiceRegistry registry;
    public FragmentHost fragmentHost;
    public ComponentConfig config;

    public static void checkCreated(Object component) {
        if (component == null) throw new IllegalStateException("Component not created");
    }

    public static void checkInitialized(Object component) {
        if (component == null) throw new IllegalStateException("Component not created");
    }
}
