// Stand-in for PRDownloader's download future (PRDownloader is not served by the registries).
package D0;

import java.util.concurrent.FutureTask;

public final class d_2<T> extends FutureTask<T> {
    public d_2(Runnable runnable, T value) {
        super(runnable, value);
    }
}
