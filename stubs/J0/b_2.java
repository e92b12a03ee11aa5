// Stand-in for PRDownloader's DownloadRequest (PRDownloader is not served by the registries).
// UpdateService fills its fields directly; H0.c_2 carries it out.
package J0;

import D0.d_2;

public final class b_2 {
    /** Url, directory and file name of the download. */
    public String a, b, c;
    /** Sequence number in the queue. */
    public int d;
    /** The running task. */
    public d_2 e;
    /** Read and connect timeouts in milliseconds. */
    public int h, i;
    /** User agent; null takes the one in H0.a_2. */
    public String j;
    public ProgressListener k;
    public DownloadListener l;
    /** Download id, the key in H0.b_2's map. */
    public int m;
    /** Status: 1 queued, 2 running, 3 paused, 4 completed, 5 cancelled, 6 failed. */
    public volatile int n;
}
