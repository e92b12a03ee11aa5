// Stand-in for PRDownloader's DownloadRequestQueue (PRDownloader is not served by the registries):
// the requests by id and the sequence counter.
package H0;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class b_2 {
    public static b_2 instance;

    public final ConcurrentHashMap<Integer, J0.b_2> o = new ConcurrentHashMap<>();
    public final AtomicInteger p = new AtomicInteger();

    public static synchronized b_2 B() {
        if (instance == null) instance = new b_2();
        return instance;
    }
}
