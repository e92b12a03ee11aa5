// Stand-in for PRDownloader's start-up clean-up task (PRDownloader is not served by the
// registries). The real one prunes stale entries of its download database; this stand-in keeps
// no database, and UpdateService deletes stale partial files itself, so there is nothing to prune.
package com.downloader.internal;

public final class CleanupTask implements Runnable {
    public final int kind;

    public CleanupTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
