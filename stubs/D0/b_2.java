// Stand-in for PRDownloader's executor supplier (PRDownloader is not served by the registries):
// a runs the downloads and hands back a d_2 for each, b runs background work.
package D0;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class b_2 {
    public final ExecutorService a = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            return new d_2<>(runnable, value);
        }
    };
    public final ExecutorService b = Executors.newSingleThreadExecutor();
}
