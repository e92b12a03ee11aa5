/*
 * Shows one shared, non-cancelable progress dialog on the game activity while a model file
 * downloads, driven by show, update and finish calls that carry a token. show, update and finish
 * post their work to the main looper, while dismissNow tears down directly on the caller's thread.
 * activeToken ties update and finish to the latest show, and stateGeneration lets a later show or
 * finish cancel a pending delayed dismiss. The dialog is rebuilt whenever the activity instance
 * changes, and teardown clears every view reference and the owner.
 */
package es.caldetro.game;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

final class ArtworkDownloadDialog {
    /**
     * Work posted from any thread runs here on the main looper, in the order it was posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Dialog dialog;
    /**
     * Compared by identity in ensureDialog to decide whether the existing dialog can be reused.
     */
    private static WeakReference<SAMP> owner = new WeakReference<>(null);
    private static TextView titleView;
    private static TextView fileView;
    private static TextView statusView;
    private static TextView percentView;
    private static ProgressBar progressView;
    /**
     * Token of the most recent show; reset to 0 on teardown, so an update or finish for an earlier
     * download is ignored.
     */
    private static long activeToken;
    /**
     * Incremented by each show and finish; a delayed dismiss runs only if no increment happened in
     * between.
     */
    private static int stateGeneration;

    private ArtworkDownloadDialog() {
    }

    private static void configureWindow(Window window, SAMP gameActivity) {
        if (window == null) {
            return;
        }
        // With a transparent window background, only the root's rounded GradientDrawable is
        // visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.35f;
        window.setAttributes(params);

        float density = gameActivity.getResources().getDisplayMetrics().density;
        int screenWidth = gameActivity.getResources().getDisplayMetrics().widthPixels;
        int maxWidth = (int) (500 * density);
        int minWidth = (int) (300 * density);
        // Clamped between 300 dp and 500 dp after a 24 dp margin on each side: at density 2 on a
        // 1080 px screen, min(1080 - 96, 1000) = 984 and max(984, 600) = 984 px.
        int dialogWidth = Math.max(Math.min(screenWidth - (int) (48 * density), maxWidth), minWidth);
        window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Tears down synchronously on the calling thread, while dismiss queues its work behind any
     * pending posts.
     */
    public static void dismissNow() {
        dismissInternal();
    }

    public static void dismiss() {
        MAIN.post(new DialogTask(0));
    }

    private static void dismissInternal() {
        // A dismiss that throws is ignored so the fields below are still cleared.
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (RuntimeException ignored) {
            }
        }
        dialog = null;
        titleView = null;
        fileView = null;
        statusView = null;
        percentView = null;
        progressView = null;
        // With dialog null and the token at 0, any queued update or finish for the old download
        // returns early.
        activeToken = 0L;
        owner.clear();
    }

    private static void ensureDialog(SAMP gameActivity) {
        SAMP existingOwner = owner.get();
        // Reused only when the same activity instance owns a live dialog; a different activity
        // gets a new dialog built on its own context.
        if (dialog != null && existingOwner == gameActivity) {
            return;
        }

        dismissInternal();
        owner = new WeakReference<>(gameActivity);

        float density = gameActivity.getResources().getDisplayMetrics().density;
        // Adding 0.5f rounds to the nearest pixel: at density 1.33, 24 dp is 31.92 and becomes 32
        // rather than 31.
        int padding = (int) (24 * density + 0.5f);
        int gap = (int) (8 * density + 0.5f);
        int progressHeight = (int) (18 * density + 0.5f);

        LinearLayout root = new LinearLayout(gameActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setGravity(Gravity.CENTER_VERTICAL);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(20, 20, 24));
        background.setCornerRadius(14 * density);
        background.setStroke(Math.max(1, (int) density), Color.rgb(95, 73, 170));
        root.setBackground(background);

        titleView = new TextView(gameActivity);
        titleView.setText("Harbor City");
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.START);
        root.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        fileView = new TextView(gameActivity);
        fileView.setTextColor(Color.rgb(215, 215, 220));
        fileView.setTextSize(14);
        LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        fileParams.topMargin = gap;
        root.addView(fileView, fileParams);

        statusView = new TextView(gameActivity);
        statusView.setTextColor(Color.rgb(175, 175, 185));
        statusView.setTextSize(13);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        statusParams.topMargin = gap;
        root.addView(statusView, statusParams);

        progressView = new ProgressBar(gameActivity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives per-mille steps; update maps bytes onto 0..1000 and divides by
        // 10 for a whole percent.
        progressView.setMax(1000);
        progressView.setProgress(0);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                progressHeight
        );
        progressParams.topMargin = gap;
        root.addView(progressView, progressParams);

        percentView = new TextView(gameActivity);
        percentView.setTextColor(Color.rgb(210, 210, 215));
        percentView.setTextSize(12);
        percentView.setGravity(Gravity.END);
        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        percentParams.topMargin = gap / 2;
        root.addView(percentView, percentParams);

        dialog = new Dialog(gameActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    private static String fileName(String url) {
        try {
            Uri uri = Uri.parse(url);
            String last = uri.getLastPathSegment();
            // A URL with no path segment, or one that makes parsing throw, yields an empty name,
            // which show replaces with a fixed label.
            return last != null ? last : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    public static void finish(long token, boolean success) {
        MAIN.post(() -> {
            // A finish for any token other than the current one is dropped.
            if (dialog == null || token != activeToken) {
                return;
            }

            // The generation captured here is checked when the delayed dismiss fires; a show or
            // finish in the meantime increments it and keeps the dialog open.
            int generation = ++stateGeneration;
            if (success) {
                progressView.setIndeterminate(false);
                progressView.setProgress(1000);
                percentView.setText("100%");
                statusView.setText("Archivo listo, preparando el siguiente modelo…");
            } else {
                progressView.setIndeterminate(false);
                statusView.setText("Falló la descarga, reintentando…");
                percentView.setText("Error de conexión");
            }

            // Success closes after 900 ms and failure after 1400 ms, so the error text stays
            // visible longer.
            MAIN.postDelayed(() -> {
                if (token == activeToken && generation == stateGeneration) {
                    dismissInternal();
                }
            }, success ? 900L : 1400L);
        });
    }

    /**
     * Examples: 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.00 MB"; Locale.US keeps
     * the decimal separator a dot.
     */
    private static String humanBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024.0) {
            return String.format(Locale.US, "%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        return String.format(Locale.US, "%.2f MB", mb);
    }

    public static void show(long token, String url, long totalBytes) {
        MAIN.post(() -> {
            SAMP gameActivity = SAMP.getInstance();
            // With no live activity nothing is shown and activeToken is left as it was, so updates
            // for this token are ignored.
            if (gameActivity == null || gameActivity.isFinishing() || gameActivity.isDestroyed()) {
                return;
            }

            ensureDialog(gameActivity);
            // Set after ensureDialog because ensureDialog may call dismissInternal, which resets
            // the token to 0.
            activeToken = token;
            stateGeneration++;

            String name = fileName(url);
            fileView.setText(name.isEmpty() ? "Custom model file" : name);
            statusView.setText("Descargando los modelos del servidor…");
            // A total of zero or less means the size is unknown, so the bar is indeterminate and
            // the label shows a starting message.
            percentView.setText(totalBytes > 0L ? "0%" : "Iniciando…");
            progressView.setIndeterminate(totalBytes <= 0L);
            progressView.setProgress(0);

            if (!dialog.isShowing()) {
                dialog.show();
                // Window styling and size are applied only on the first show of a dialog instance,
                // right after it appears.
                configureWindow(dialog.getWindow(), gameActivity);
            }
        });
    }

    public static void update(long token, long downloadedBytes, long totalBytes) {
        MAIN.post(() -> {
            if (dialog == null || token != activeToken || !dialog.isShowing()) {
                return;
            }

            if (totalBytes > 0L) {
                // Example: 3 MB of 12 MB gives 3 * 1000 / 12 = 250 per mille, shown as 25%; the
                // clamp to 0..1000 caps over-reported bytes at 100%.
                int progress = (int) Math.max(0L, Math.min(1000L, (downloadedBytes * 1000L) / totalBytes));
                int percent = progress / 10;
                progressView.setIndeterminate(false);
                progressView.setProgress(progress);
                percentView.setText(
                        percent + "%  -  " + humanBytes(downloadedBytes) + " / " + humanBytes(totalBytes)
                );
            } else {
                // With an unknown total, only the downloaded size is shown, on an indeterminate
                // bar.
                progressView.setIndeterminate(true);
                percentView.setText(humanBytes(downloadedBytes));
            }
        });
    }
}
