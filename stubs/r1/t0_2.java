// Stand-in for a Play services measurement internal (the measurement SDK is not served here),
// with the members that the merged part of app.permission.PermissionHost uses: the component that
// owns the shared services, and its checks that a service was created and initialized.
package r1;

import android.content.Context;

import com.google.android.gms.common.util.Clock;

public class t0_2 {
    public Context n;
    public Clock s;
    public c0_2 u;
    public U_2 v;
    public n0_2 w;
    public T1_2 y;
    public h1.a_2 A;

    public static void d(Object component) {
        if (component == null) throw new IllegalStateException("Component not created");
    }

    public static void j(Object component) {
        if (component == null) throw new IllegalStateException("Component not created");
    }
}
