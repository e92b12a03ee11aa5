// Stand-in for a Play services measurement internal (the measurement SDK is not served here),
// with the members that the merged part of app.permission.PermissionHost uses: the view of the
// measurement component's shared services.
package r1;

import android.content.Context;

import com.google.android.gms.common.util.Clock;

public interface C0_2 {
    Context a();

    Clock c();

    U_2 f();

    n0_2 g();

    h1.a_2 h();
}
