/*
 * Finishes a repair on the UI thread. Kinds 0 and 1 both dismiss the progress dialog, clear
 * repairRunning so another repair may start, and pass the report and flag to
 * SecurityDialogs.handleResult. They differ only in the last argument, true for kind 0 and false
 * for kind 1. RepairTask posts kind 1.
 */
package app.integrity;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public final class PostDialogTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object activity;
    public final Object state;
    public final boolean flag;

    public PostDialogTask(Object target, Object activity, Object state, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.activity = activity;
        this.state = state;
        this.flag = flag;
    }

    public final void run() {
        switch (kind) {
            case 0:
                AlertDialog progress = (AlertDialog)target;
                try {
                    // Dismissing a dialog whose window has already gone can throw. The exception
                    // is swallowed so that the flag below is still reset.
                    if (progress.isShowing()) progress.dismiss();
                }catch (RuntimeException runtimeException){
                }
                SecurityDialogs.repairRunning.set(false);
                // The report is null when the repair or the rescan failed, and handleResult
                // receives that null.
                ScanReport report = (ScanReport)state;
                boolean showUpToDate = flag;
                SecurityDialogs.handleResult((Activity)activity,report,showUpToDate,true );
                break;
            case 1:
                AlertDialog dialog = (AlertDialog)target;
                try {
                    if (dialog.isShowing()) dialog.dismiss();
                } catch (RuntimeException runtimeException2) {
                }
                SecurityDialogs.repairRunning.set(false);
                ScanReport scanReport = (ScanReport)state;
                boolean flag = this.flag;
                SecurityDialogs.handleResult((Activity)activity, scanReport, flag, false);
                break;
            default:
                // The other kinds were a merged lambda of a library that no served class matches
                // (its obfuscated s2/o2/p2 types); nothing in the program builds them.
                break;
        }
    }
}
