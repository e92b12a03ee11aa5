package app.listener;

import app.backup.FileSafety;
import app.backup.UpdateSession;
import app.crash.CrashLogger;
import app.integrity.CryptoUtils;
import app.socialsdk.dispatch.DeferredTask;

import es.caldetro.launcher.UpdateService;
import es.caldetro.launcher.utils.SignatureChecker;

import com.downloader.DownloadListener;

import java.io.File;
import java.io.IOException;

/**
 * Listener of the APK download. A complete file must match the signed session (size, SHA-256,
 * package, version code and signer) before it is moved to its final name and its path is
 * reported; a file that fails is deleted. A failed download is tried again from where it stopped,
 * up to three times, before the failure is reported.
 */
public final class EmojiMetadata implements DownloadListener {
    public Object service;
    public File downloadedFile;
    public Object session;
    public File targetFile;

    @Override
    public final void onDownloadComplete() {
        UpdateService service = (UpdateService) this.service;
        UpdateSession session = (UpdateSession) this.session;
        File file = downloadedFile;
        try {
            if (file.length() != session.size || !CryptoUtils.hashesMatch(session.hash, CryptoUtils.hashFile(file))) {
                throw new IOException("La descarga no coincide con la actualización firmada");
            }
            if (!SignatureChecker.isArchiveTrustedUpdate(service, file, session.packageName, session.versionCode)) {
                throw new SecurityException("La actualización no tiene la firma esperada");
            }
            if (!FileSafety.replaceFileSafely(file, targetFile)) {
                throw new IOException("No se pudo guardar la actualización");
            }
        } catch (Exception e) {
            file.delete();
            CrashLogger.writeLogEntry("Actualización", "Se descartó la actualización descargada", e);
            service.notifyFailure(false, null);
            return;
        }
        service.errorCount = 0;
        service.sendResult(true, targetFile, null);
    }

    @Override
    public final void onError(Exception cause) {
        UpdateService service = (UpdateService) this.service;
        CrashLogger.writeLogEntry("Actualización", "Falló la descarga de la actualización", cause);
        if (++service.errorCount <= 3) {
            service.handler.postDelayed(new DeferredTask(4, this), 2000L);
            return;
        }
        service.errorCount = 0;
        service.notifyFailure(false, null);
    }
}
