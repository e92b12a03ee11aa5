/*
 * Turns a ScanReport into user-facing text, log entries and dialogs, and drives the repair flow.
 * Each finding code maps to a LaunchIssue through categorize, and getCategories, describe and
 * showProblemDialog work only on blocking findings. startRepair shows a non-cancelable progress
 * dialog and hands a DispatchTask to a single-thread executor, guarded by repairRunning.
 * handleResult routes a finished report to an error dialog, the update screen, a prompt to delete
 * offending files, or the problem dialog. File paths are compared against getGameDirectory, a
 * canonical prefix that ends in a separator.
 */
package app.integrity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import actions.UpdateState;
import app.crash.CrashLogger;
import es.caldetro.launcher.UpdateActivity;
import app.notification.DispatchTask;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Diálogos y mensajes del escáner de seguridad: problemas bloqueantes, reparación y su resultado.
 */
public abstract class SecurityDialogs {
    /** Ejecutor de un solo hilo para la reparación. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Evita que dos taps paralelos lancen el flujo completo de "Reparar" dos veces. */
    public static final AtomicBoolean repairRunning = new AtomicBoolean(false);

    /** Registra los hallazgos cuando la revisión bloqueó la entrada. */
    public static void logBlocked(Context ctx, String source, ScanReport report) {
        // Reports with no blocking finding are not logged. The entry carries the same id that
        // showProblemDialog shows to the user as the code.
        if (!report.hasBlocking()) return;
        CrashLogger.writeLogEntry(source,
                "La revisión de seguridad bloqueó la entrada (" + report.id + "): " + describeFiles(ctx, report),
                null);
    }

    /** Texto para el usuario, una línea por categoría bloqueante. */
    public static String describe(ScanReport report) {
        // A null report, or one with no blocking finding, gives an empty string.
        if (report == null || !report.hasBlocking()) return "";
        // archivos counts every blocking ARCHIVOS finding, repeated paths included. otroCodes
        // keeps each OTRO code once, in first-seen order, for the default line.
        int archivos = 0;
        Set<String> otroCodes = new LinkedHashSet<>();
        for (SecurityFinding f : report.findings) {
            if (!f.blocking) continue;
            if (categorize(f) == LaunchIssue.ARCHIVOS) archivos++;
            if (categorize(f) == LaunchIssue.OTRO) otroCodes.add(f.code);
        }
        StringBuilder sb = new StringBuilder();
        // Writes one line per distinct category, in the order each category's first blocking
        // finding appears. For example, APK_SIGNATURE_INVALID followed by BLOCKED_FILE_HASH twice
        // gives the APP line first, then the plural ARCHIVOS line with 2.
        for (LaunchIssue issue : getCategories(report)) {
            if (sb.length() > 0) sb.append('\n');
            switch (issue) {
                // A count of exactly 1 picks the singular sentence; any other count is written
                // into the plural one.
                case ARCHIVOS -> sb.append(archivos == 1
                        ? "Hay un archivo que no es del juego en su carpeta. Toca Reparar para quitarlo."
                        : "Hay " + archivos + " archivos que no son del juego en su carpeta. Toca Reparar para quitarlos.");
                case CARPETA   -> sb.append("Faltan los archivos del juego. Toca Reparar para descargarlos.");
                case DEMASIADOS -> sb.append("La carpeta del juego tiene demasiados archivos agregados. Quita los mods que copiaste a mano o reinstala la app.");
                case INCOMPATIBLE -> sb.append("Este teléfono no es compatible con Ciudad Norte Online.");
                case APP          -> sb.append("La app instalada no es la oficial o está dañada. Desinstálala e instala la de ciudadnorte.example.");
                case DEPURADOR    -> sb.append("Hay un depurador conectado a la app. Ciérralo y vuelve a abrir Ciudad Norte.");
                case POLITICA     -> sb.append("No se pudo cargar la política de seguridad. Conéctate a internet y toca Reparar.");
                // Reached only for OTRO, and lists the raw codes because they have no friendly
                // text.
                default           -> sb.append("Falló una revisión de seguridad (").append(TextUtils.join(", ", otroCodes)).append(").");
            }
        }
        return sb.toString();
    }

    /** Diálogo final cuando hay hallazgos bloqueantes: título fijo + qué pasó + código + acción. */
    public static void showProblemDialog(Activity a, ScanReport report) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the call returns
        // without showing anything.
        if (a == null || a.isFinishing() || a.isDestroyed()) return;
        Set<LaunchIssue> cats = getCategories(report);
        boolean appIssue = cats.contains(LaunchIssue.APP);
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle("Tu juego tiene problemas");
        b.setMessage(describe(report) + "\n\nCódigo: " + report.id);
        b.setNeutralButton("Registro de errores", new DialogClickListener(a, 0));
        // If any blocking finding falls in APP, the positive button offers the download (action 1)
        // instead of Reparar (action 2), even when other categories are also present.
        if (appIssue) {
            b.setPositiveButton("Descargar la app", new DialogClickListener(a, 1));
            b.setNegativeButton("Cerrar", null);
        } else {
            b.setPositiveButton("Reparar", new DialogClickListener(a, 2));
            b.setNegativeButton("Cerrar", null);
        }
        b.show();
    }

    /** Diálogo simple con spinner + texto para mostrar progreso mientras corre la reparación. */
    public static AlertDialog showProgressDialog(Activity a, String message) {
        // 22dp converted to pixels for the screen density. It is used as the outer padding and as
        // the gap between the spinner and the text.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f,
                a.getResources().getDisplayMetrics());
        LinearLayout ll = new LinearLayout(a);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setPadding(pad, pad, pad, pad);
        ProgressBar pb = new ProgressBar(a);
        pb.setIndeterminate(true);
        TextView tv = new TextView(a);
        tv.setText(message);
        tv.setPadding(pad, 0, 0, 0);
        ll.addView(pb);
        // Zero width with weight 1 lets the text take all the remaining horizontal space and wrap
        // inside it.
        ll.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle("Reparando");
        b.setView(ll);
        // Because the dialog cannot be cancelled, it stays until something dismisses it through
        // the returned reference; startRepair passes that reference to DispatchTask.
        b.setCancelable(false);
        return b.show();
    }

    /** Arranca la reparación en segundo plano mostrando un diálogo de progreso mientras corre. */
    public static void startRepair(Activity a) {
        // Only the caller that flips the flag from false to true starts a repair. A tap while the
        // flag is true gets a toast and nothing else. This method never clears the flag.
        if (!repairRunning.compareAndSet(false, true)) {
            Toast.makeText(a, "Ya se está reparando…", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog progress = showProgressDialog(a,
                "Revisando la app, la seguridad y la carpeta del juego…");
        android.content.Context app = a.getApplicationContext();
        executor.execute(new DispatchTask(app, a, progress));
    }

    /** Muestra el resultado de la revisión hecha al pulsar "Reparar". */
    public static void handleResult(Activity a, ScanReport report, boolean policyOnline, boolean allowMods) {
        if (a == null || a.isFinishing() || a.isDestroyed()) return;
        // A null report means the check could not complete. The neutral button passes action 3 to
        // the listener.
        if (report == null) {
            AlertDialog.Builder b = new AlertDialog.Builder(a);
            b.setTitle("No se pudo reparar");
            b.setMessage("No se pudo completar la revisión de seguridad. Vuelve a intentarlo.");
            b.setPositiveButton("OK", null);
            b.setNeutralButton("Registro de errores", new DialogClickListener(a, 3));
            b.show();
            return;
        }
        // With no blocking findings, the toast wording depends on policyOnline. The update screen
        // then opens in UNKNOWN mode and this activity finishes, so the game files are checked
        // next.
        if (!report.hasBlocking()) {
            Toast.makeText(a,
                    policyOnline
                            ? "La seguridad está en orden. Ahora se revisan los archivos del juego."
                            : "La seguridad está en orden (sin conexión a la política). Ahora se revisan los archivos del juego.",
                    Toast.LENGTH_LONG).show();
            Intent it = new Intent(a, UpdateActivity.class);
            it.putExtra("mode", UpdateState.UNKNOWN.name());
            a.startActivity(it);
            a.finish();
            return;
        }
        Set<LaunchIssue> cats = getCategories(report);
        // Archivos no oficiales en la carpeta del juego (ARCHIVOS) → ofrecer borrado.
        ArrayList<File> offenders = new ArrayList<>();
        // Offenders are blocking ARCHIVOS findings with a path that, once canonicalized, lies
        // under the game directory and is a regular file. The seen set drops entries that resolve
        // to the same canonical path. If getGameDirectory returns null, the list stays empty.
        String gameDir = getGameDirectory(a);
        if (gameDir != null) {
            Set<String> seen = new LinkedHashSet<>();
            for (SecurityFinding f : report.findings) {
                if (!f.blocking || categorize(f) != LaunchIssue.ARCHIVOS || f.path == null) continue;
                File file = new File(f.path);
                String cp;
                // If canonicalization fails, the absolute path is used for the prefix check
                // instead.
                try { cp = file.getCanonicalPath(); } catch (java.io.IOException e) { cp = file.getAbsolutePath(); }
                // The prefix works because the base ends in a separator: "/x/files/" does not
                // match "/x/files2/a".
                if (cp.startsWith(gameDir) && file.isFile() && seen.add(cp)) {
                    offenders.add(new File(cp));
                }
            }
        }
        // The delete prompt needs allowMods and at least one offender. Otherwise ARCHIVOS findings
        // fall through to the checks below and end in the problem dialog.
        if (allowMods && !offenders.isEmpty()) {
            String base = getGameDirectory(a);
            StringBuilder list = new StringBuilder();
            // At most 8 paths are listed, each relative to the game directory. For example, 11
            // offenders show 8 lines plus "… y 3 más".
            for (int i = 0; i < offenders.size() && i < 8; i++) {
                String p = offenders.get(i).getPath();
                if (base != null && p.startsWith(base)) p = p.substring(base.length());
                list.append("• ").append(p).append('\n');
            }
            if (offenders.size() > 8) list.append("… y ").append(offenders.size() - 8).append(" más\n");
            boolean one = offenders.size() == 1;
            AlertDialog.Builder b = new AlertDialog.Builder(a);
            b.setTitle(one ? "Un archivo que no es del juego" : offenders.size() + " archivos que no son del juego");
            b.setMessage("Con " + (one ? "este archivo" : "estos archivos")
                    + " en la carpeta del juego no se puede entrar (los ejecutables, scripts o apps que el juego no usa pueden ser trampas o mods no permitidos):\n\n"
                    + list + (one ? "\n¿Quitarlo?" : "\n¿Quitarlos?"));
            // The listener receives the deduplicated canonical files and policyOnline.
            b.setPositiveButton("Quitar", new RepairClickListener(offenders, a, policyOnline));
            b.setNegativeButton("Cancelar", null);
            b.show();
            return;
        }
        // The update screen opens directly only when CARPETA is the sole blocking category. Any
        // mix with another category shows the problem dialog.
        if (cats.size() == 1 && cats.contains(LaunchIssue.CARPETA)) {
            Intent it = new Intent(a, UpdateActivity.class);
            it.putExtra("mode", UpdateState.UNKNOWN.name());
            a.startActivity(it);
            a.finish();
            return;
        }
        showProblemDialog(a, report);
    }

    /** Asigna a cada código de hallazgo la categoría que ve el usuario. */
    public static LaunchIssue categorize(SecurityFinding f) {
        // Any code not listed here maps to OTRO, which describe reports by its raw code.
        return switch (f.code) {
            case "BLOCKED_FILE_HASH", "UNKNOWN_WRITABLE_EXECUTABLE", "SUSPICIOUS_FILE_READ_FAILURE" -> LaunchIssue.ARCHIVOS;
            case "CRITICAL_NATIVE_HASH_MISMATCH", "CRITICAL_NATIVE_MISSING",
                 "CRITICAL_NATIVE_READ_FAILURE", "APK_SIGNATURE_INVALID"   -> LaunchIssue.APP;
            case "NATIVE_BASELINE_MISSING"                                 -> LaunchIssue.INCOMPATIBLE;
            case "GAME_TREE_UNAVAILABLE"                                   -> LaunchIssue.CARPETA;
            case "SCAN_HASH_BUDGET", "SCAN_FILE_LIMIT"                     -> LaunchIssue.DEMASIADOS;
            case "POLICY_LOAD_FAILURE"                                     -> LaunchIssue.POLITICA;
            case "DEBUGGER_OR_TRACER"                                      -> LaunchIssue.DEPURADOR;
            default                                                        -> LaunchIssue.OTRO;
        };
    }

    /** Recolecta categorías bloqueantes para el diálogo final. */
    public static LinkedHashSet<LaunchIssue> getCategories(ScanReport report) {
        // Non-blocking findings never add a category, so a report with only non-blocking findings
        // gives an empty set.
        LinkedHashSet<LaunchIssue> out = new LinkedHashSet<>();
        for (SecurityFinding f : report.findings) {
            if (f.blocking) out.add(categorize(f));
        }
        return out;
    }

    /**
     * Resumen de hasta 12 hallazgos para el registro: código y ruta relativa a la carpeta del
     * juego, lo que sigue a "!/" o solo el nombre del archivo.
     */
    public static String describeFiles(Context ctx, ScanReport report) {
        // Unlike describe, this includes non-blocking findings and tags them "(no bloquea)".
        String base = getGameDirectory(ctx);
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (SecurityFinding f : report.findings) {
            // shown is incremented after the comparison. Twelve findings therefore print in full,
            // and the ellipsis appears only when a 13th exists.
            if (shown++ >= 12) { sb.append("; …"); break; }
            if (sb.length() > 0) sb.append("; ");
            sb.append(f.code);
            if (!f.blocking) sb.append(" (no bloquea)");
            // A finding with a null or empty path contributes only its code.
            if (f.path == null || f.path.isEmpty()) continue;
            int bang = f.path.indexOf("!/");
            String rel;
            // The game-directory prefix is tried first, then the text after "!/", then the bare
            // file name. For example, "/a/base.apk!/lib/x.so" becomes "lib/x.so".
            if (base != null && f.path.startsWith(base)) rel = f.path.substring(base.length());
            else if (bang >= 0) rel = f.path.substring(bang + 2);
            else rel = new File(f.path).getName();
            sb.append(' ').append(rel);
        }
        return sb.toString();
    }

    /**
     * Returns null when getExternalFilesDir gives null, and callers then skip every path
     * comparison.
     */
    public static String getGameDirectory(Context ctx) {
        java.io.File dir = ctx.getExternalFilesDir(null);
        if (dir == null) return null;
        String base;
        try { base = dir.getCanonicalPath(); } catch (java.io.IOException e) { base = dir.getAbsolutePath(); }
        // The trailing separator lets callers strip the prefix to get a relative path and keeps
        // prefix checks from matching sibling folders.
        if (!base.endsWith(java.io.File.separator)) base = base + java.io.File.separator;
        return base;
    }
}
