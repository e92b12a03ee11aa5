// Stand-in for PRDownloader's OnDownloadListener (PRDownloader is not served by the registries).
package com.downloader;

public interface DownloadListener {
    /** Called on the download thread once the whole file is on disk. */
    void onDownloadComplete();

    /** Called on the download thread when the download fails; a paused one calls nothing. */
    void onError(Exception cause);
}
