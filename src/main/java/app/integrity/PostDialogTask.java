package app.integrity;

import android.app.Activity;

import p2.K0_2;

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
                f.g progress = (f.g)target;
                try {
                    if (progress.isShowing()) progress.dismiss();
                }catch (RuntimeException runtimeException){
                }
                IntegrityUi.repairRunning.set(false);
                ScanReport report = (ScanReport)state;
                boolean showUpToDate = flag;
                IntegrityUi.handleResult((Activity)activity,report,showUpToDate,true );
                break;
            case 1:
                f.g dialog = (f.g)target;
                try {
                    if (dialog.isShowing()) dialog.dismiss();
                } catch (RuntimeException runtimeException2) {
                }
                IntegrityUi.repairRunning.set(false);
                ScanReport scanReport = (ScanReport)state;
                boolean flag = this.flag;
                IntegrityUi.handleResult((Activity)activity, scanReport, flag, false);
                break;
            default:
                s2.c_2 heuristic = (s2.c_2)target;
                String path = ((o2.c_2)state).a;
                s2.a_2 builder = (s2.a_2)heuristic.b;
                builder.d(((K0_2)activity), path, this.flag);
                break;
        }
    }
}
