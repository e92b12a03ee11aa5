// Stand-in for PRDownloader's OnProgressListener (PRDownloader is not served by the registries).
package com.downloader;

import app.info.UpdateInfo;

public interface ProgressListener {
    /** Called on the download thread with the bytes written so far and the expected total. */
    void onProgress(UpdateInfo progress);
}
