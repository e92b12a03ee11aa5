/*
 * The reflected members that GameLaunchTask's action 0 and ActivityLifecycleTracker use to
 * recreate an activity before API 28, as androidx.core's ActivityRecreator resolves them (that
 * class is package-private, so its members are looked up the same way here). Any member the
 * platform does not have is null.
 */
package app.launch;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class ActivityRecreator {
    public static final Class<?> activityThreadClass = activityThreadClass();
    public static final Field mainThreadField = activityField("mMainThread");
    public static final Field tokenField = activityField("mToken");
    public static final Method performStopActivity3ParamsMethod =
            activityThreadMethod("performStopActivity", IBinder.class, boolean.class, String.class);
    public static final Method performStopActivity2ParamsMethod =
            activityThreadMethod("performStopActivity", IBinder.class, boolean.class);
    /** Only API 26 and 27 need the explicit relaunch request. */
    public static final Method requestRelaunchMethod = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27
            ? activityThreadMethod("requestRelaunchActivity", IBinder.class, List.class, List.class, int.class,
                    boolean.class, Configuration.class, Configuration.class, boolean.class, boolean.class)
            : null;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ActivityRecreator() {}

    private static Class<?> activityThreadClass() {
        try {
            return Class.forName("android.app.ActivityThread");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field activityField(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method activityThreadMethod(String name, Class<?>... parameterTypes) {
        if (activityThreadClass == null) return null;
        try {
            Method method = activityThreadClass.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
