// Stand-in for PRDownloader's configuration holder (PRDownloader is not served by the registries).
package H0;

public final class a_2 {
    public static final a_2 f = new a_2();

    /** Read and connect timeouts in milliseconds. */
    public int a, b;
    /** User agent of requests that set none. */
    public String c;
    /** Opens the connections. */
    public G0.a_2 d;
    /** Download database helper. */
    public D0.a_2 e;
}
