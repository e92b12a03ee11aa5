// Stand-in for a Play services measurement internal (the measurement SDK is not served here),
// used as a type by app.permission.PermissionHost: the component's configuration.
package h1;

public class a_2 {
}
