/*
 * Checks crash capture inside a Robolectric application. An uncaught exception becomes a report
 * and still reaches the handler it wraps, log entries append to one file, and system exit records
 * become reports. Reports are found by walking CrashLogger's log directory and joining the text of
 * every file, so the checks match substrings rather than a file layout. The application is
 * expected to have installed CrashHandler as the default handler and given CrashLogger its context
 * before any test runs.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** J15: crash capture (CrashHandler, CrashLogger), as VidaRolApp installs it. */
@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Collects every regular file under dir, descending into subfolders; a null listing, as for a
     * missing folder, yields an empty list.
     */
    static List<File> files(File dir) {
        List<File> out = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) for (File f : children) {
            if (f.isDirectory()) out.addAll(files(f)); else out.add(f);
        }
        return out;
    }

    /**
     * Joins the UTF-8 text of all report files in listing order, so assertions match substrings
     * across all of them.
     */
    String allReports() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (File f : files(CrashLogger.getLogDir(context))) sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        return sb.toString();
    }

    @Test
    public void uncaughtExceptionIsWrittenToAReportAndHandedOn() throws Exception {
        // The application (VidaRolApp) has installed the handler and given the logger its context.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertSame(context, CrashLogger.appContext);
        List<Throwable> handedOn = new ArrayList<>();
        Throwable crash = new IllegalStateException("motor detenido", new ArithmeticException("division"));

        // A handler built around a recording lambda stands in for the wrapped one, so what it
        // passes on can be checked.
        new CrashHandler((t, e) -> handedOn.add(e)).uncaughtException(Thread.currentThread(), crash);

        // The same Throwable instance reaches the wrapped handler exactly once.
        assertEquals(List.of(crash), handedOn);
        String reports = allReports();
        assertTrue(reports, reports.contains("java.lang.IllegalStateException") && reports.contains("motor detenido"));
        // The cause's class and message are in the report too, so the whole chain is written.
        assertTrue(reports, reports.contains("java.lang.ArithmeticException") && reports.contains("division"));
        // The test method appears as a stack frame, so the report holds the trace and not only the
        // messages.
        assertTrue(reports, reports.contains("CrashLoggerTest.uncaughtExceptionIsWrittenToAReportAndHandedOn"));
    }

    @Test
    public void logEntriesAppendOneLineEachWithTheCauseChain() throws Exception {
        // A null throwable is accepted.
        CrashLogger.writeLogEntry("Jugar", "primera", null);
        CrashLogger.writeLogEntry("Seguridad", "segunda", new IOException("disco", new IllegalStateException("lleno")));

        List<File> written = files(CrashLogger.getLogDir(context));
        // Both entries go to one file, one line each, in call order.
        assertEquals(1, written.size());
        List<String> lines = Files.readAllLines(written.get(0).toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("Jugar") && lines.get(0).contains("primera"));
        assertTrue(lines.get(1), lines.get(1).contains("segunda") && lines.get(1).contains("java.io.IOException")
                && lines.get(1).contains("disco") && lines.get(1).contains("java.lang.IllegalStateException"));
    }

    @Test
    public void systemExitRecordsBecomeReportsAndOnlyErrorsCount() throws Exception {
        long now = System.currentTimeMillis();
        // A sample trace with a header, a main thread and one other thread, used to check which
        // parts the report keeps.
        String anrTrace = "----- pid 4242 at 2024-01-01 -----\nCmd line: es.caldetro\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n  at es.caldetro.Espera.bloquear(Espera.java:12)\n\n"
                + "\"otro\" prio=5 tid=2 Waiting\n  at java.lang.Object.wait(Native Method)\n";
        // Timestamps lie 3 s, 2 s, 1 s and 0.5 s before now, in that order.
        ApplicationExitInfo crash = ApplicationExitInfoBuilder.newBuilder().setTimestamp(now - 3000)
                .setReason(ApplicationExitInfo.REASON_CRASH).setDescription("fallo de java").build();
        ApplicationExitInfo anr = ApplicationExitInfoBuilder.newBuilder().setTimestamp(now - 2000)
                .setReason(ApplicationExitInfo.REASON_ANR).setDescription("sin respuesta")
                .setTraceInputStream(new ByteArrayInputStream(anrTrace.getBytes(StandardCharsets.UTF_8))).build();
        ApplicationExitInfo lowMemory = ApplicationExitInfoBuilder.newBuilder().setTimestamp(now - 1000)
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setDescription("poca memoria").build();
        ApplicationExitInfo userClosed = ApplicationExitInfoBuilder.newBuilder().setTimestamp(now - 500)
                .setReason(ApplicationExitInfo.REASON_USER_REQUESTED).setDescription("cerrada a mano").build();

        // recordExitInfo returns true here only for the crash and ANR reasons; low memory is
        // written but not counted, and a user request is neither written nor counted.
        assertTrue(CrashLogger.recordExitInfo(context, crash));
        assertTrue(CrashLogger.recordExitInfo(context, anr));
        assertFalse(CrashLogger.recordExitInfo(context, lowMemory));
        assertFalse(CrashLogger.recordExitInfo(context, userClosed));

        String reports = allReports();
        assertTrue(reports, reports.contains("fallo de java") && reports.contains("sin respuesta") && reports.contains("poca memoria"));
        // The ANR report carries the header and the main thread's stack, not the other threads.
        assertTrue(reports, reports.contains("Cmd line: es.caldetro") && reports.contains("es.caldetro.Espera.bloquear"));
        // The other thread's frame and the user-requested exit are both absent.
        assertFalse(reports, reports.contains("Object.wait") || reports.contains("cerrada a mano"));
    }
}
