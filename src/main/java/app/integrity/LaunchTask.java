package app.integrity;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import f.B_2;

import java.lang.ref.WeakReference;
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
                PolicyLoader.deliverResult(CryptoUtils.runScan(context));
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= 33) {
                    Context appContext = context;
                    ComponentName activityClsName = new ComponentName(appContext, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    PackageManager packageManager = appContext.getPackageManager();
                    // Copies the stored app locales to the system once, then marks this done by enabling the holder service
                    if (packageManager.getComponentEnabledSetting(activityClsName) != 1) {
                        J.i_2 appLocales;
                        int sdkInt = Build.VERSION.SDK_INT;
                        if (sdkInt >= 33) {
                            q.f_2 activeHelpers = f.o_2.t;
                            Object systemService = null;
                            q.a_2 iterator = new q.a_2(activeHelpers);
                            while (iterator.hasNext()) {
                                f.o_2 helper = (f.o_2) ((WeakReference) iterator.next()).get();
                                if (helper == null) continue;
                                Context appCtx = ((B_2) helper).x;
                                if (appCtx == null) continue;
                                systemService = appCtx.getSystemService("locale");
                                break;
                            }
                            if (systemService != null) {
                                android.os.LocaleList lists = f.m_2.a(systemService);
                                appLocales = new J.i_2(new J.j_2(lists));
                            } else {
                                appLocales = J.i_2.b;
                            }
                        } else {
                            appLocales = f.o_2.p == null ? J.i_2.b : f.o_2.p;
                        }
                        if (appLocales.a.a.isEmpty()) {
                            String storedLocales = C.i_2.g(appContext);
                            Object localeService = appContext.getSystemService("locale");
                            if (localeService != null) {
                                f.m_2.b(
                                    localeService,
                                    f.l_2.a(
                                        storedLocales));
                            }
                        }
                        appContext.getPackageManager().setComponentEnabledSetting(activityClsName, 1, 1);
                    }
                }
                f.o_2.s = true;
                break;
            case 2:
                Executor executor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                executor.execute(new LaunchTask(context, 3));
                break;
            default:
                n0.c_2 loadCallback = new n0.c_2();
                T1.e_2 configHolder = o0.d_2.a;
                o0.d_2.t(context, loadCallback, configHolder, false);
                break;
        }
    }
}
