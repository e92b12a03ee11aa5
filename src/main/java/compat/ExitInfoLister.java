package compat;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** Reads the system's records of how the app's processes ended (API 30 and up; callers check). */
public final class ExitInfoLister {

    private ExitInfoLister() {}

    /** Every record the system keeps for the package, newest first. */
    public static List<ApplicationExitInfo> listExitReasons(ActivityManager am, String packageName) {
        return am.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
