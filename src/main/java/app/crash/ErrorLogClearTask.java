/*
 * Runnable that does RegistroErroresActivity work chosen by mode. Mode 0 only rebuilds the report.
 * Any other mode deletes every file that CrashLogger.listLogFiles returns, plus one more named
 * file in the log directory, and then rebuilds the report.
 */
package app.crash;

import android.content.Context;

import app.strings.StringDecoder;

import es.caldetro.launcher.diagnostico.RegistroErroresActivity;

import java.io.File;
import java.util.ArrayList;

public final class ErrorLogClearTask implements Runnable
{
    public final int               mode;
    public final RegistroErroresActivity activity;

    public ErrorLogClearTask(RegistroErroresActivity activity, int mode)
    {
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        switch (mode) {
            case 0:
                activity.buildReport();
                return;

            default:
                RegistroErroresActivity inst = activity;
                Context ctx = inst.getApplicationContext();
                // Holding CrashLogger.lock keeps this deletion from interleaving with other code
                // synchronized on the same lock; delete() failures are ignored, and the report is
                // still rebuilt.
                synchronized (CrashLogger.lock) {
                    for (File f : (ArrayList<File>) CrashLogger.listLogFiles(ctx))
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    //noinspection ResultOfMethodCallIgnored
                    new File(CrashLogger.getLogDir(ctx),
                            StringDecoder.decode(-32988267736584L)).delete();
                }
                inst.buildReport();
        }
    }
}
