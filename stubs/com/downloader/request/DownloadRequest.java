// Stand-in for PRDownloader's DownloadRequest (PRDownloader is not served by the registries).
// UpdateService fills its fields directly; DownloadRunnable carries it out.
package com.downloader.request;

import com.downloader.DownloadListener;
import com.downloader.ProgressListener;
import com.downloader.core.DownloadFutureTask;

public final class DownloadRequest {
    /** Url, directory and file name of the download. */
    public String url, dirPath, fileName;
    /** Sequence number in the queue. */
    public int sequenceNumber;
    /** The running task. */
    public DownloadFutureTask future;
    /** Read and connect timeouts in milliseconds. */
    public int readTimeout, connectTimeout;
    /** User agent; null takes the one in ComponentHolder. */
    public String userAgent;
    public ProgressListener onProgressListener;
    public DownloadListener onDownloadListener;
    /** Download id, the key in DownloadRequestQueue's map. */
    public int downloadId;
    /** Status: 1 queued, 2 running, 3 paused, 4 completed, 5 cancelled, 6 failed. */
    public volatile int status;
}
