// Stand-in for a Play services measurement internal (the measurement SDK is not served here),
// used by app.permission.PermissionHost: the component's registry, whose release() releases it.
package com.google.android.gms.measurement.internal;

public class ServiceRegistry {
    public boolean released;

    public void release() {
        released = true;
    }
}
