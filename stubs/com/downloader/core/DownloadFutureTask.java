// Stand-in for PRDownloader's download future (PRDownloader is not served by the registries).
package com.downloader.core;

import java.util.concurrent.FutureTask;

public final class DownloadFutureTask<T> extends FutureTask<T> {
    public DownloadFutureTask(Runnable runnable, T value) {
        super(runnable, value);
    }
}
