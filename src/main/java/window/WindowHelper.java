package window;

import android.view.WindowManager;

/**
 * Lets the game window draw into the display cutout, with the mode each API level offers. The
 * attributes are changed in place, before the window is added, so they apply when it shows.
 */
public final class WindowHelper {

    private WindowHelper() {
    }

    /** API 30 and later: the window uses the cutout area on every edge. */
    public static void applyModeApi30(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }

    /** API 28 and 29: the window uses the cutout area on the short edges. */
    public static void applyModeApi28(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
