// Stand-in for a Play services measurement internal (the measurement SDK is not served here),
// used by app.permission.PermissionHost: the component's registry, whose m() releases it.
package r1;

public class n0_2 {
    public boolean released;

    public void m() {
        released = true;
    }
}
