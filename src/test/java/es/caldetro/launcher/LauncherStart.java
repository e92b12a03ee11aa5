/*
 * Plays the launcher's startup the way an Android host would, printing each distinct screen and
 * saving it as PNG. UpdateService is created first and registered for binding, so any bindService
 * call receives its binder. The loop then advances the main looper for 40 rounds, grants each new
 * permission request and prints the current activity. It also follows any activity the current one
 * started, so control passes from the splash screen to whatever comes next. print compares each
 * text dump with the previous one, so only changes produce output and screenshots.
 */
package es.caldetro.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start example (README): does the host's part of starting the launcher and no more. Android
 * creates the application from the manifest and starts the launcher activity; when an activity
 * starts another or binds UpdateService, this does what the system would; a permission prompt is
 * answered as a user would (granted). Each screen that shows is printed (activity, texts, dialog)
 * and saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
    /**
     * Relative to the process working directory; start creates it.
     */
    private final File screens = new File("target/screens");
    /**
     * Counter that prefixes each saved file, so the names sort in the order the screens appeared.
     */
    private int shot;
    /**
     * The last dump printed; print skips a screen whose texts match it.
     */
    private String lastPrinted = "";

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // Created but never started; its binder is registered next, so a bindService for
        // UpdateService gets it without the test binding anything.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateService.class), service.onBind(new Intent(app, UpdateService.class)));

        // Resolved from the manifest's launcher entry, as the home screen would resolve it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Building SplashActivity directly assumes it is the launcher activity; the launch
        // intent's action and categories still reach it.
        Activity current = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowActivity.PermissionsRequest answered = null;
        List<Activity> shown = new ArrayList<>();
        shown.add(current);
        // 40 rounds of 250 ms looper time plus a 100 ms real sleep give 10 s of virtual time and
        // about 14 s of wall time.
        for (int round = 0; round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The real sleep lets background threads progress; the idle that follows runs whatever
            // they posted.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request, so the identity check
            // answers each request only once.
            if (request != null && request != answered) {
                answered = request;
                String[] asked = request.requestedPermissions;
                System.out.println("permission prompt " + String.join(", ", asked) + ": granted");
                // Granting on the application first makes later permission checks agree with the
                // results passed to the activity.
                shadowOf(app).grantPermissions(asked);
                int[] results = new int[asked.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                current.onRequestPermissionsResult(request.requestCode, asked, results);
            }
            print(current);
            Intent next = shadowOf(current).getNextStartedActivity();
            // An intent without a component is skipped, since nothing here resolves implicit
            // intents.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("starts " + cls.getName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next);
                // The earlier activity is left as it was; from here on only the newest one is
                // polled.
                current = controller.setup().get();
                shown.add(current);
            }
        }
    }

    /**
     * Builds a text dump of the activity and of any showing dialog; if the dump differs from the
     * last one, it prints and saves it.
     */
    private void print(Activity activity) throws Exception {
        StringBuilder out = new StringBuilder("screen " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + "\n");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        String text = out.toString();
        if (text.equals(lastPrinted)) return;
        lastPrinted = text;
        System.out.print(text);
        // A dialog has its own window, so its decor view is saved as a second image beside the
        // activity's.
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        try {
            save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
            if (view != activity.getWindow().getDecorView()) save(view, activity.getClass().getSimpleName() + "-dialog");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("  (no PNG: this machine's graphics can't draw it: " + e + ")");
        }
    }

    /**
     * Depth-first over visible views only; an invisible or gone parent hides its whole subtree,
     * just as on screen.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) out.append("  ").append(t).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    private void save(View view, String name) throws Exception {
        // A view that was never laid out is measured at 1000 px wide with unbounded height so it
        // can still be drawn; a width of 0 would make createBitmap throw.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        int w = view.getWidth(), h = view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, the third image, taken of SplashActivity, is saved as
        // 03-SplashActivity.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  saved " + file);
    }
}
