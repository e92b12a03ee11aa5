package es.caldetro.launcher;

import app.listener.EmojiMetadata;

import app.update.UpdateHandler;

import com.downloader.PRDownloader;
import com.downloader.core.Core;
import com.downloader.core.DownloadFutureTask;
import com.downloader.httpclient.DefaultHttpClient;
import com.downloader.internal.CleanupTask;
import com.downloader.internal.ComponentHolder;
import com.downloader.internal.DownloadRequestQueue;
import com.downloader.internal.DownloadRunnable;
import com.downloader.request.DownloadRequest;

import app.updater.ServiceState;
import app.updater.UpdateResult;

import app.crash.CrashLogger;

import app.update.UpdateManifest;

import app.integrity.CryptoUtils;
import app.integrity.SecurityPolicy;

import app.backup.ContentEntry;
import app.backup.ContentManifestLoader;
import app.backup.FileSafety;
import app.backup.LauncherUtils;
import app.backup.UpdateSession;

import app.download.DownloadComponent;

import app.strings.StringDecoder;

import app.tasks.UpdateTask;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that checks for updates and downloads them. Clients send to localMessenger and get
 * replies on clientMessenger. Once stopped is true, setState and sendResult send nothing, but
 * sendStatus still sends.
 */
public class UpdateService extends Service {

    /**
     * Mensajero entrante local del Servicio. Se usa en Clientes
     */
    public Messenger localMessenger;
    /**
     * Mensajero saliente del Cliente al que avisa el Servicio
     */
    public Messenger clientMessenger;
    /**
     * Información con las rutas a los archivos actualizables.
     */
    public UpdateManifest updateInfo;
    /**
     * Estado actual de la actualización.
     */
    public ServiceState state = ServiceState.IDLE;
    /**
     * Resultado de la comprobación de actualizaciones.
     */
    public UpdateResult status = UpdateResult.NONE;
    /**
     * Hilo secundario donde se ejecuta el Mensajero. Handler y HandlerThread.
     */
    public UpdateHandler handler;
    public HandlerThread handlerThread;
    /**
     * Señal interna para detener las descargas.
     */
    public volatile boolean stopped = false;
    /**
     * Lista de paquetes de contenido pendientes.
     */
    public ArrayList pendingFiles = new ArrayList();
    /**
     * Estado actual de las descargas.
     */
    public int downloadId = 0;
    public int errorCount = 0;

    /**
     * Tarea de descarga en progreso.
     */
    public volatile DownloadComponent downloadTask;

    /**
     * Rellena la lista local con las actualizaciones disponibles. Se verifican las del servidor,
     * y si el archivo ya existe, sólo se marca para actualizar si alguno de los paquetes de
     * actualización tiene un hash distinto a lo descargado.
     *
     * @param currentServerManifest El UpdateManifest del servidor de actualizaciones.
     */
    public final void findOutdatedFiles(UpdateManifest currentServerManifest) throws IOException {
        StringDecoder.decode(-76449041804808L);

        StringDecoder.decode(-76509171346952L);

        final String installType = this.getSharedPreferences(StringDecoder.decode(-76672380104200L), MODE_PRIVATE).getString(StringDecoder.decode(-76732509646344L), StringDecoder.decode(-76779754286600L));
        if (!StringDecoder.decode(-76801229123080L).equals(installType) && !StringDecoder.decode(-76822703959560L).equals(installType)) {
            StringDecoder.decode(-76844178796040L);
        }

        // Entries are appended without clearing pendingFiles first. startUpdate replaces the list
        // before calling this, so repeated checks do not pile up duplicates.
        for (ContentEntry entry : (List<ContentEntry>) currentServerManifest.permissions) {

            // Si no es necesario, se ignora el paquete
            if (!LauncherUtils.isPackNeeded(this, entry)) {
                continue;
            }

            // If external storage is unavailable the whole scan fails with IOException, and
            // startUpdate then reports status NONE.
            File d = getExternalFilesDir(null);
            if (d == null) {
                throw new IOException(StringDecoder.decode(-76865653632520L));
            }
            File f = FileSafety.resolveUpdatePath(d, entry.path);

            boolean valid;
            // The size is compared before hashing, so a missing or truncated file is marked
            // pending without being read.
            if (!f.isFile() || f.length() != entry.size) {
                valid = false;
            } else {
                try {
                    final String actualHash = CryptoUtils.hashFile(f);
                    valid = CryptoUtils.hashesMatch(entry.hash, actualHash);
                } catch (IOException e) {
                    // Error de lectura del archivo (permisos, disco dañado, etc.). Se trata como
                    // inválido para forzar re-descarga. No se lanza el IOException porque no queremos
                    // parar toda la comprobación por un fallo de un fichero.
                    StringDecoder.decode(-77024567422472L);
                    StringDecoder.decode(-77084696964616L);
                    valid = false;
                }
            }

            // Missing files, size or hash mismatches and read errors all end up here as pending.
            if (!valid) {
                // El paquete falta o no coincide: se añade a la lista de pendientes
                pendingFiles.add(entry);
            }
        }

    }

    /**
     * Obtiene los datos necesarios para realizar las descargas, así como el estado del contenido ya descargado
     * y los ficheros comprimidos que necesiten ser desempaquetados.
     */
    public final void startUpdate() {
        // Any exception in the steps below still sends status NONE to the client, and the finally
        // block always returns the state to IDLE.
        if (stopped) return;

        StringDecoder.decode(-73180571692552L);
        StringDecoder.decode(-73240701234696L);

        setState(ServiceState.CHECKING);

        try {
            // Validación de integridad
            final boolean securityCheckPassed = SecurityPolicy.refreshPolicy(this);
            if (!securityCheckPassed) {
                throw new SecurityException(StringDecoder.decode(-73408204959240L));
            }

            // Obteniendo información de actualizaciones
            updateInfo = ContentManifestLoader.fetchManifest(this);
            // Reset before the scan so the list holds only entries from this manifest.
            pendingFiles = new ArrayList();
            status = UpdateResult.NONE;

            // Reportando información para saber qué se debería actualizar/eliminar
            Message msg = Message.obtain(handler, 10);
            // Message 10 goes out before the file scan. A RemoteException here aborts the whole
            // check through the catch below.
            msg.replyTo = localMessenger;
            if (clientMessenger != null) {
                clientMessenger.send(msg);
            }

            // rellenando datos de actualizaciones
            findOutdatedFiles(updateInfo);

            // Comprobación de versiones del launcher
            {
                // 81 is compared with both manifest versions, and an outdated launcher takes
                // priority over pending content. For example, a minimum build (theme) of 82 gives
                // LAUNCHER_OUTDATED even when files are pending.
                boolean ok = (81 >= updateInfo.theme
                        && 81 >= updateInfo.requestCode);
                if (!ok) {
                    status = UpdateResult.LAUNCHER_OUTDATED;
                } else {
                    // Determinando si se requiere actualización de contenidos
                    StringDecoder.decode(-78356007284232L);
                    StringDecoder.decode(-78416136826376L);
                    if (!pendingFiles.isEmpty()) {
                        status = UpdateResult.UPDATE_AVAILABLE;
                    } else {
                        status = UpdateResult.UP_TO_DATE;
                    }
                }
            }

            // Reportando el resultado
            sendStatus();
        } catch (Exception e) {
            CrashLogger.writeLogEntry(StringDecoder.decode(-73657313062408L),
                    StringDecoder.decode(-73717442604552L),
                    e);
            status = UpdateResult.NONE;
            sendStatus();
        } finally {
            // Se vuelve al estado inicial
            setState(ServiceState.IDLE);
        }
    }

    /**
     * Intenta descargar una actualización. En caso de encontrarla
     * la descarga en un archivo temporal y verificará su hash. Si todo es correcto realizará
     * el cambio de nombre de ésta para comenzar a ser usado.
     */
    public final void downloadUpdate() {
        if (stopped) return;

        // Comprobamos primero los atributos críticos
        if (updateInfo == null || (UpdateSession) updateInfo.rationale == null) {

            CrashLogger.writeLogEntry(StringDecoder.decode(-74512011554312L),
                    StringDecoder.decode(-74572141096456L),
                    null);
            notifyFailure(false, null);
            return;
        }

        setState(ServiceState.DOWNLOADING);

        final UpdateSession session = (UpdateSession) updateInfo.rationale;

        // Preparación - Archivo temporal de descarga
        File fBase;
        File dir;
        File tmpFile;
        try {
            // El nombre final
            fBase = FileSafety.resolveUpdatePath(this.getFilesDir(),
                    StringDecoder.decode(-74847019003400L) + updateInfo.requestCode
                            + StringDecoder.decode(-74950098218504L));

            dir = fBase.getParentFile();
            if (dir == null || !dir.exists() && !dir.mkdirs()) {
                throw new IOException(StringDecoder.decode(-74971573054984L));
            }

            // substring(0, 12) throws if the session hash is shorter than 12 characters, and the
            // catch below turns that into a failure result. The temp name includes the hash, so a
            // new session hash starts a new file.
            String prefix = StringDecoder.decode(-75117601943048L)
                    + fBase.getName()
                    + StringDecoder.decode(-75126191877640L)
                    + session.hash.substring(0, 12)
                    + StringDecoder.decode(-75169141550600L);

            // Solo debe existir un fichero descargado, el resto se eliminan
            File[] toDelete = dir.listFiles();
            // The temp file for the current session is skipped so a partial download survives.
            // Other regular files ending in the first suffix, or in the second suffix but not
            // named fBase, are deleted.
            if (toDelete != null)
                for (File del : toDelete) {
                    if (!del.isFile()) continue;
                    if (del.getName().equals(prefix)) continue;
                    if (del.getName().endsWith(StringDecoder.decode(-75216386190856L))
                            || (del.getName().endsWith(StringDecoder.decode(-75263630831112L))
                            && !del.getName().equals(fBase.getName()))) {
                        del.delete();
                    }
                }

            // Fichero de descarga temporal
            tmpFile = new File(dir, prefix);

            // Verificación de espacio en disco
            long size = session.size;
            // Bytes already in the temp file count toward the size, so only the rest needs space.
            // With session.size 500 MB and 200 MB on disk, 300 + 80 = 380 MB must be free.
            if (tmpFile.isFile()) {
                size -= tmpFile.length();
            }
            // When the temp file already holds at least session.size bytes, no space check is
            // made.
            if (size > 0) {
                // Requerimos 80 MB libres adicionales como margen de seguridad;
                long required = size + (80L * 1024L * 1024L);
                long free = dir.getUsableSpace();
                if (free < required) {
                    long freeMb = dir.getUsableSpace() / (1024L * 1024L);
                    long requiredMb = required / (1024L * 1024L);

                    CrashLogger.writeLogEntry(StringDecoder.decode(-75285105667592L),
                            StringDecoder.decode(-75345235209736L)
                                    + freeMb
                                    + StringDecoder.decode(-75474084228616L)
                                    + requiredMb,
                            null);

                    // sendResult also returns the state to IDLE, so this early return needs no
                    // extra cleanup.
                    sendResult(false, null,
                            StringDecoder.decode(-75585753378312L)
                                    + requiredMb
                                    + StringDecoder.decode(-75796206775816L)
                                    + freeMb
                                    + StringDecoder.decode(-75873516187144L));
                    return;
                }
            }

        } catch (Exception e) {
            CrashLogger.writeLogEntry(StringDecoder.decode(-76208523636232L),
                    StringDecoder.decode(-76268653178376L),
                    e);
            notifyFailure(false, null);
            return;
        }

        // Enviando la petición de descarga
        DownloadRequest request = new DownloadRequest();
        request.url = session.url;
        request.dirPath = dir.getAbsolutePath();
        request.fileName = tmpFile.getName();
        ComponentHolder downloadConfig = ComponentHolder.instance;
        // Tiempos de espera por defecto si la configuración no los tiene
        if (downloadConfig.readTimeout == 0) {
            // The second check inside the lock keeps a value another thread set in the meantime.
            // 20000 is used only while the field is still 0, and onCreate sets it to 30000 first.
            synchronized (ComponentHolder.class) {
                if (downloadConfig.readTimeout == 0) {
                    downloadConfig.readTimeout = 20000;
                }
            }
        }
        request.readTimeout = downloadConfig.readTimeout;
        if (downloadConfig.connectTimeout == 0) {
            synchronized (ComponentHolder.class) {
                if (downloadConfig.connectTimeout == 0) {
                    downloadConfig.connectTimeout = 20000;
                }
            }
        }
        request.connectTimeout = downloadConfig.connectTimeout;
        request.userAgent = null;
        request.onProgressListener = new UpdateTask(UpdateService.this, 5, session);
        EmojiMetadata listener = new EmojiMetadata();
        listener.service = this;
        listener.downloadedFile = tmpFile;
        listener.session = session;
        listener.targetFile = fBase;
        request.onDownloadListener = listener;

        // Identificador de la descarga: MD5 de url, directorio y nombre
        String separator = File.separator;
        // The id depends only on url, directory and temp name, so onDestroy can find the same
        // request again through downloadId.
        String key = new StringBuilder(request.url).append(separator).append(request.dirPath).append(separator).append(request.fileName).toString();
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (int i = 0; i < digest.length; i++) {
            int value = digest[i] & 0xff;
            // Padding gives every byte exactly two hex digits, so 0x0a becomes "0a", not "a".
            if (value < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(value));
        }
        // The 32-character hex string is reduced to its String hashCode. The put below replaces
        // any request already stored under an equal id.
        request.downloadId = hex.toString().hashCode();

        // Registro en la cola de descargas y envío al ejecutor
        DownloadRequestQueue queue = DownloadRequestQueue.getInstance();
        queue.currentRequestMap.put(request.downloadId, request);
        request.status = 1;
        request.sequenceNumber = queue.sequenceGenerator.incrementAndGet();
        request.future = (DownloadFutureTask) Core.getInstance().executorSupplier.downloadTasks.submit(new DownloadRunnable(request));
        // downloadId changes only after submit returns. If anything above throws, onDestroy still
        // sees the previous value.
        downloadId = request.downloadId;
    }

    // Handles the file result condition from the download process
    public final void notifyFailure(boolean result, File path) {
        sendResult(result, path, StringDecoder.decode(-74172709137928L));
    }

    public final void sendResult(boolean result, File path, String errorMessage) {

        // Results that arrive after onDestroy are dropped.
        if (stopped) return;

        // The state goes back to IDLE before sending, so the client sees the state change before
        // the result.
        setState(ServiceState.IDLE);

        Message msg = Message.obtain(handler, 2);
        msg.getData().putBoolean(StringDecoder.decode(-74177004105224L), result);
        if (path != null) {
            msg.getData().putString(StringDecoder.decode(-74207068876296L), path.getAbsolutePath());
        }
        if (errorMessage != null && !errorMessage.isEmpty()) {
            msg.getData().putString(StringDecoder.decode(-74245723581960L), errorMessage);
        }
        // The session url is attached only to failure results, and only when updateInfo and its
        // session are present.
        if (!result
                && updateInfo != null
                && (UpdateSession) updateInfo.rationale != null
                && ((UpdateSession) updateInfo.rationale).url != null) {
            msg.getData().putString(StringDecoder.decode(-74275788353032L), ((UpdateSession) updateInfo.rationale).url);
        }
        msg.replyTo = localMessenger;

        if (clientMessenger != null) {
            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                // El cliente ya no está disponible
                StringDecoder.decode(-74310148091400L);
                StringDecoder.decode(-74370277633544L);
            }
        }
    }

    /**
     * Unlike setState and sendResult, this sends even after stopped is set.
     */
    public final void sendStatus() {
        Message msg = Message.obtain(handler, 5);
        msg.getData().putString(StringDecoder.decode(-73953665805832L), status.name());
        msg.replyTo = localMessenger;
        if (clientMessenger != null) {
            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                // El cliente ya no está disponible
                StringDecoder.decode(-73983730576904L);
                StringDecoder.decode(-74043860119048L);
            }
        }
    }

    public final void setState(ServiceState newState) {
        if (stopped) return;

        // A message goes out only when the state actually changes, so repeated calls with the same
        // state send nothing.
        if (!newState.name().isEmpty() && state != newState) {
            state = newState;

            Message stateMsg = Message.obtain(handler, 4);
            stateMsg.getData().putString(StringDecoder.decode(-77153416441352L), state.name());
            stateMsg.replyTo = localMessenger;
            if (clientMessenger != null) {
                try {

                    clientMessenger.send(stateMsg);
                } catch (RemoteException ignore) {
                }
            }
        }
    }

    /**
     * Se invoca cuando un cliente se vincula a este Servicio.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        // Returns the local binder.
        return localMessenger != null ? localMessenger.getBinder() : null;
    }

    /**
     * The HandlerThread must be started before getLooper is called. handler and localMessenger
     * exist only after this runs, so onBind returns null before then.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        stopped = false;

        // Inicializando los componentes del Mensajero
        handlerThread = new HandlerThread(StringDecoder.decode(-73090377379336L),
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        Context context = getApplicationContext();
        DefaultHttpClient httpClient = new DefaultHttpClient();
        ComponentHolder mainDownloadConfig = ComponentHolder.instance;
        // 30*1000 is 30000. downloadUpdate falls back to 20000 only when these fields are 0.
        mainDownloadConfig.readTimeout = 30*1000;
        mainDownloadConfig.connectTimeout = 30*1000;
        mainDownloadConfig.userAgent = "PRDownloader";
        mainDownloadConfig.httpClient = httpClient;
        mainDownloadConfig.database = new Core(context, 3);
        Core.getInstance().executorSupplier.backgroundTasks.execute(new CleanupTask(0));
        DownloadRequestQueue.getInstance();

        // Inicializando el Handler del Mensajero
        handler = new UpdateHandler(this, handlerThread.getLooper());
        localMessenger = new Messenger(handler);
    }

    /**
     * Se invoca cuando el servicio ya no está en uso.
     */
    @Override
    public final boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when a client binds again.
        clientMessenger = null;
        return false;
    }

    @Override
    public final void onDestroy() {
        // This is set first so download callbacks still arriving are ignored by setState and
        // sendResult.
        stopped = true;
        clientMessenger = null;

        // Se detiene la tarea en curso
        if (downloadTask != null) {
            downloadTask.cancelAll();
        }

        // Cancelando la descarga
        int downloadId = this.downloadId;
        try {
            // When the id is nonzero, its registered request, if still in the map, gets status 3.
            // PRDownloader.shutDown runs only when no download was ever registered.
            if (0 != downloadId) {
                DownloadRequest request = DownloadRequestQueue.getInstance().currentRequestMap.get(downloadId);
                if (null != request) {
                    request.status = 3;
                }
            }
            else {
                PRDownloader.shutDown();
            }
        } catch (Exception ignore) {
        }

        // MUERE EL MENSAJERO CREADO
        if (handler != null) {
            // Queued messages are removed before quitSafely, so none of them runs after
            // destruction.
            handler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
