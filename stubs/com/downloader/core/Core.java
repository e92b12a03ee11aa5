// Stand-in for PRDownloader (not served by the registries): getInstance() is its core singleton,
// whose executorSupplier holds the executors; built with a context it is the download database
// helper. This stand-in keeps no database: a partial file resumes from its own length.
package com.downloader.core;

import android.content.Context;

public final class Core {
    public static Core instance;

    public final DefaultExecutorSupplier executorSupplier;

    public Core(Context context, int kind) {
        this.executorSupplier = null;
    }

    private Core() {
        this.executorSupplier = new DefaultExecutorSupplier();
    }

    public static synchronized Core getInstance() {
        if (instance == null) instance = new Core();
        return instance;
    }
}
