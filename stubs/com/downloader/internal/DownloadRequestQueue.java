// Stand-in for PRDownloader's DownloadRequestQueue (PRDownloader is not served by the registries):
// the requests by id and the sequence counter.
package com.downloader.internal;

import com.downloader.request.DownloadRequest;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadRequestQueue {
    public static DownloadRequestQueue instance;

    public final ConcurrentHashMap<Integer, DownloadRequest> currentRequestMap = new ConcurrentHashMap<>();
    public final AtomicInteger sequenceGenerator = new AtomicInteger();

    public static synchronized DownloadRequestQueue getInstance() {
        if (instance == null) instance = new DownloadRequestQueue();
        return instance;
    }
}
