/*
 * Deletes the listed files on a background thread, but only those inside the game directory. It
 * then logs how many were removed, rescans and publishes the new report through PolicyLoader.
 * Last, it posts a PostDialogTask so the UI thread can close the progress dialog and show the
 * outcome.
 */
package app.integrity;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.crash.CrashLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class RepairTask implements Runnable {
    public final Context context;
    public final ArrayList files;
    public final Activity activity;
    public final AlertDialog progressDialog;
    public final boolean notify;

    public RepairTask(Context context, ArrayList files, Activity activity, AlertDialog progressDialog, boolean notify) {
        this.context = context;
        this.files = files;
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.notify = notify;
    }

    @Override
    public final void run() {
        Context appContext = context;
        ArrayList ownedFiles = files;
        // result stays null if anything below throws, and PostDialogTask passes that null on.
        ScanReport result = null;
        try {
            String normalized = SecurityDialogs.getGameDirectory(appContext);
            // i counts the files that could not be removed.
            int i = 0;
            Iterator iterator = ownedFiles.iterator();
            while (iterator.hasNext()) {
                File file = (File) iterator.next();
                String path;
                // Without a game directory nothing is deleted, and every file counts as a failure.
                if (normalized == null) {
                    i++;
                } else {
                    try {
                        // The canonical path resolves ".." parts and symbolic links before the
                        // prefix check. The absolute path is used only when resolving fails.
                        path = file.getCanonicalPath();
                    } catch (IOException exception) {
                        path = file.getAbsolutePath();
                    }
                    // A file outside the directory, or one that exists but will not delete, counts
                    // as a failure. A file that is already missing counts as removed. Example:
                    // with three files, one outside the directory, one already gone and one
                    // deleted, i is 1 and removedCount is 2. The message is then "Se quitaron 2
                    // archivos que no son del juego (1 no se pudieron quitar)".
                    if (!path.startsWith(normalized) || (file.exists() && !file.delete())) {
                        i++;
                    }
                }
            }
            int size = ownedFiles.size();
            int removedCount = size - i;
            String message;
            // The singular wording is used only for exactly one file. Zero removed takes the
            // plural form, "Se quitaron 0 archivos".
            if (removedCount == 1) {
                message = "Se quitó 1 archivo que no es del juego";
            } else {
                message = "Se quitaron " + removedCount + " archivos que no son del juego";
            }
            if (i > 0)
                message = message + " (" + i + " no se pudieron quitar)";
            CrashLogger.writeLogEntry("Reparar", message, null);
            ScanReport updated = CryptoUtils.runScan(appContext);
            result = updated;
            // Publishing the new report refreshes PolicyLoader's cache and answers any callbacks
            // waiting on a scan.
            PolicyLoader.deliverResult(updated);
            if (result.hasBlocking()) {
                SecurityDialogs.logBlocked(appContext, "Reparar", result);
            }
        } catch (RuntimeException runtimeException) {
            CrashLogger.writeLogEntry("Reparar", "No se pudieron quitar los archivos", runtimeException);
        }
        // This post is reached on success and on a RuntimeException alike. Either way the dialog
        // is closed and repairRunning is cleared.
        this.activity.runOnUiThread(new PostDialogTask(progressDialog, activity, result, notify, 1));
    }

}
