// Stand-in for a Play services measurement internal (the measurement SDK is not served here),
// with the members that the merged part of app.permission.PermissionHost uses: the view of the
// measurement component's shared services.
package com.google.android.gms.measurement.internal;

import android.content.Context;

import com.google.android.gms.common.util.Clock;

public interface MeasurementServices {
    Context getContext();

    Clock getClock();

    Handlers getHandlers();

    ServiceRegistry getRegistry();

    ComponentConfig getConfig();
}
