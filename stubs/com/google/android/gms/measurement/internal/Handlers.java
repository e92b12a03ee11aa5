// Stand-in for a Play services measurement internal (the measurement SDK is not served here),
// used as a type by app.permission.PermissionHost: the component's handlers.
package com.google.android.gms.measurement.internal;

public class Handlers {
}
