/*
 * Runs one of several background jobs, chosen by kind. Kind 0 runs the integrity scan and hands
 * the report, or null, to PolicyLoader; PolicyLoader.request submits this kind on its own
 * single-thread executor. Kind 1, on API 33 and later, copies the app's stored locales to the
 * system LocaleManager one time. Kind 2 creates a one-thread pool and queues a kind 3 task on it.
 * Every other kind writes the app's ART profile through ProfileInstaller.
 */
package app.integrity;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.AppLocalesStorageHelper;
import androidx.core.os.LocaleListCompat;
import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LaunchTask implements Runnable {
    public final int kind;
    public final Context context;

    public LaunchTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    public final void run() {
        switch (kind) {
            case 0:
                ScanReport report = null;
                try {
                    report = CryptoUtils.runScan(context);
                } catch (RuntimeException scanFailed) {
                    // A failed scan still ends the refresh: the waiting callbacks get no report,
                    // and the next request scans again.
                }
                // deliverResult runs even with a null report, because it is what clears
                // PolicyLoader's refreshing flag. If a failed scan skipped it, every later request
                // would queue behind a refresh that never ends.
                PolicyLoader.deliverResult(report);
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= 33) {
                    Context appContext = context;
                    ComponentName activityClsName = new ComponentName(appContext, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    PackageManager packageManager = appContext.getPackageManager();
                    // Copies the stored app locales to the system once, then marks this done by enabling the holder service
                    if (packageManager.getComponentEnabledSetting(activityClsName) != 1) {
                        LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
                        // Stored locales are pushed only when AppCompat reports no application
                        // locales. A locale list that is already set is left alone.
                        if (appLocales.isEmpty()) {
                            String storedLocales = AppLocalesStorageHelper.readLocales(appContext);
                            // "locale" is the name of Context.LOCALE_SERVICE, which returns the
                            // platform LocaleManager.
                            Object localeService = appContext.getSystemService("locale");
                            if (localeService != null) {
                                ((android.app.LocaleManager) localeService).setApplicationLocales(
                                    LocaleList.forLanguageTags(
                                        storedLocales));
                            }
                        }
                        // This sets the state to enabled with the DONT_KILL_APP flag, so the
                        // process keeps running. The check above then skips this block on later
                        // runs.
                        appContext.getPackageManager().setComponentEnabledSetting(activityClsName, 1, 1);
                    }
                }
                break;
            case 2:
                // The pool has no core threads, a maximum of one thread and zero keep-alive. Its
                // single worker runs the queued task and then ends once the queue is empty.
                Executor executor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                executor.execute(new LaunchTask(context, 3));
                break;
            default:
                ProfileInstaller.writeProfile(context);
                break;
        }
    }
}
