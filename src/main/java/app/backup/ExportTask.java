package app.backup;

import app.download.DownloadComponent;
import app.export.ExportListener;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callable for an executor: the result is null on success or the failed ContentEntry, so the caller
 * can tell which entries failed.
 */
public final class ExportTask implements Callable {
    public final DownloadComponent worker;
    public final File file;
    public final ContentEntry config;
    public final ExportListener listener;
    public final long timeoutMillis;
    public final ArrayList items;

    public ExportTask(DownloadComponent worker, File folder, ContentEntry entity, ExportListener listener,
            long maxSize, ArrayList fullContext) {
        this.worker = worker;
        this.file = folder;
        this.config = entity;
        this.listener = listener;
        // The constructor's maxSize argument is stored here and passed unchanged to downloadFile.
        this.timeoutMillis = maxSize;
        this.items = fullContext;
    }

    // Returns null on success, the entry on failure
    @Override
    public final Object call() {
        File file = this.file;
        ContentEntry config = this.config;
        ExportListener listener = this.listener;
        long timeoutMillis = this.timeoutMillis;
        ArrayList items = this.items;
        DownloadComponent worker = this.worker;

        try {
            // The counter rises only after downloadFile returns normally. The cast requires
            // activeDownloads to hold an AtomicInteger.
            worker.downloadFile(file, config, listener, timeoutMillis, items.size());
            ((AtomicInteger) worker.activeDownloads).incrementAndGet();
            return null;
        } catch (Exception ignored) {
            // Any exception, including one from the counter update, reports this entry as failed.
            return config;
        }
    }
}
