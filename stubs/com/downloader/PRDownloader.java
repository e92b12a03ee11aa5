// Stand-in for PRDownloader's shutDown (PRDownloader is not served by the registries): drops the
// downloader's core and stops its executors. The next download builds them again.
package com.downloader;

import com.downloader.core.Core;

public final class PRDownloader {
    public static void shutDown() {
        Core core;
        synchronized (Core.class) {
            core = Core.instance;
            Core.instance = null;
        }
        if (core != null) {
            core.executorSupplier.downloadTasks.shutdown();
            core.executorSupplier.backgroundTasks.shutdown();
        }
    }
}
