package app.tasks;

import app.backup.UpdateSession;
import app.info.UpdateInfo;
import app.update.UpdateHandler;

import com.downloader.ProgressListener;

/**
 * Progress listener of the APK download (kind 5). It keeps the byte count in the session and
 * hands each report to its main-thread handler, which sends it to the bound client.
 */
public final class UpdateTask implements ProgressListener {
    public final Object service;
    public final int kind;
    public final Object session;
    public final UpdateHandler handler;

    public UpdateTask(Object service, int kind, Object session) {
        this.service = service;
        this.kind = kind;
        this.session = session;
        this.handler = new UpdateHandler(this);
    }

    @Override
    public final void onProgress(UpdateInfo progress) {
        ((UpdateSession) session).downloadedBytes = progress.currentBytes;
        handler.obtainMessage(1, progress).sendToTarget();
    }
}
