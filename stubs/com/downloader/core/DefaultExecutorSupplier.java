// Stand-in for PRDownloader's executor supplier (PRDownloader is not served by the registries):
// downloadTasks runs the downloads and hands back a DownloadFutureTask for each, backgroundTasks
// runs background work.
package com.downloader.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DefaultExecutorSupplier {
    public final ExecutorService downloadTasks = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            return new DownloadFutureTask<>(runnable, value);
        }
    };
    public final ExecutorService backgroundTasks = Executors.newSingleThreadExecutor();
}
