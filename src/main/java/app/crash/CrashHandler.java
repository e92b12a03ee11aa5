/*
 * Writes a crash report for an uncaught exception, then passes the exception to the wrapped
 * handler or, with none, kills the current process and exits with status 10.
 */
package app.crash;

import android.os.Process;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(final Thread.UncaughtExceptionHandler previous) {
        this.previousHandler = previous;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {

        // A failure while writing the report is swallowed, so delegation or termination below
        // still runs.
        try {
            CrashLogger.writeCrashReport(t, e);
        } catch (final Throwable ignored) {}

        // Delegate to the previous handler, or terminate the process if there is none
        if (this.previousHandler != null) {
            this.previousHandler.uncaughtException(t, e);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
