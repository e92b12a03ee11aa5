/*
 * Runs one of several small jobs picked by the int type, each working on three untyped slots that
 * run() casts to the types its branch expects. A task built with objects of the wrong kind for its
 * type fails with a ClassCastException. The branches cover a notice-checking job, a login flow,
 * account-screen server requests, a repair and scan pass, EmojiCompat setup, fragment effect
 * completion, video renderer calls, and crash-report keys and errors. In the login flow, type 1
 * runs the login call and then posts a type 2 task to the activity's main handler with the
 * response and the user name.
 */
package app.notification;

import account.AccountApi;
import account.AccountException;
import account.AccountResponseHandler;
import account.AccountSession;

import app.backup.UpdateCleaner;
import app.crash.CrashLogger;
import app.integrity.CryptoUtils;
import app.integrity.PolicyLoader;
import app.integrity.PostDialogTask;
import app.integrity.ScanReport;
import app.integrity.SecurityDialogs;
import app.integrity.SecurityPolicy;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.fragment.app.DefaultSpecialEffectsController;
import androidx.fragment.app.SpecialEffectsController;


import com.caldavio.org.webrtc.EglRenderer;
import com.caldavio.org.webrtc.VideoFileRenderer;
import com.caldavio.org.webrtc.VideoFrame;

import entries.ReportEntry;

import es.caldetro.launcher.avisos.AvisosJob;
import es.caldetro.launcher.cuenta.CuentaActivity;

import handlers.ExceptionHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import reporting.CrashHandlerHolder;
import reporting.CrashReporter;
import reporting.Session;

/** Runs one of several small tasks, chosen by {@code type}, on the given objects. */
public final class DispatchTask implements Runnable {
    /**
     * The meaning of these three slots depends on type. For example, in type 5 owner is the
     * Activity, value is the Context and extra is the AlertDialog.
     */
    public final Object owner;
    public final Object value;
    public final Object extra;
    public final int type;

    public DispatchTask(Object owner, Object value, Object extra, int type) {
        this.type = type;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Fixes type to 5. The context goes into value and the activity into owner, which is the
     * reverse of the parameter order, so the type 5 branch reads them back from those slots.
     */
    public DispatchTask(Context context, Activity activity, AlertDialog activityCallback) {
        this.type = 5;
        this.value = context;
        this.owner = activity;
        this.extra = activityCallback;
    }

    @Override
    public final void run() {
        // Only types 1 and 5 fill result, and only type 5 sets passed. Both keep these defaults
        // when a step throws before assigning them.
        Object result = null;
        boolean passed = false;
        switch (this.type) {
            case 0:
                Context context = (Context) this.value;
                JobParameters jobParameters = (JobParameters) this.extra;
                AvisosJob avisosJob = (AvisosJob) this.owner;
                // Any Throwable from checkNotices is swallowed. The finally block still calls
                // jobFinished, so the job is reported finished on both paths.
                try {
                    AvisosJob.checkNotices(context);
                    break;
                } catch (Throwable ignored) {
                    break;
                } finally {
                    // Runs after either break. The second argument is always false.
                    avisosJob.jobFinished(jobParameters, false);
                }
            case 1:
                String userName = (String) this.value;
                String password = (String) this.extra;
                Pattern pattern = CuentaActivity.USERNAME_PATTERN;
                CuentaActivity cuentaActivity = (CuentaActivity) this.owner;
                cuentaActivity.getClass();
                try {
                    // Only AccountException is caught here. Any other exception ends run() before
                    // the follow-up task is posted.
                    result = AccountApi.login(cuentaActivity, userName, password);
                } catch (AccountException e) {
                    // The result stays null and the next step falls back to the login screen.
                }
                // Hands the response, or null after an AccountException, to a type 2 task on the
                // activity's main handler. The user name goes in extra, so the login screen can be
                // refilled if the response is not usable.
                cuentaActivity.mainHandler.post(new DispatchTask(cuentaActivity, result, userName, 2));
                return;
            case 2:
                Pattern pattern2 = CuentaActivity.USERNAME_PATTERN;
                CuentaActivity cuentaActivity2 = (CuentaActivity) this.owner;
                JSONObject response = (JSONObject) this.value;
                // The account view is shown only when the response is non-null, isSuccess accepts
                // it, and data.cuenta is present. Every other case falls through to showLogin
                // below.
                if (response != null) {
                    cuentaActivity2.getClass();
                    if (CuentaActivity.isSuccess(response)) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null && data.optJSONObject("cuenta") != null) {
                            JSONObject account = response.optJSONObject("data").optJSONObject("cuenta");
                            AccountSession.save(cuentaActivity2, account.optString("token"), account.optString("usuario"));
                            // The token is saved through AccountSession first and then removed.
                            // This way the JSON kept in the activity's account field does not hold
                            // it.
                            account.remove("token");
                            cuentaActivity2.account = account;
                            cuentaActivity2.showAccount("\u00a1Tu cuenta est\u00e1 lista! Crea tu primer personaje para empezar.");
                            return;
                        }
                    }
                }
                cuentaActivity2.showLogin((String) this.extra, "Tu cuenta est\u00e1 lista. Inicia sesi\u00f3n con tu usuario y tu contrase\u00f1a.");
                return;
            case 3:
                Pattern pattern3 = CuentaActivity.USERNAME_PATTERN;
                CuentaActivity cuentaActivity3 = (CuentaActivity) this.owner;
                cuentaActivity3.getClass();
                // The request body has a single key, usuario, holding the user name from value.
                // The TextView in extra goes both to requestServer and to the response handler.
                JSONObject codeRequest = CuentaActivity.buildJson("usuario", (String) this.value);
                TextView textView = (TextView) this.extra;
                cuentaActivity3.requestServer("recuperar/codigo", codeRequest, null, textView, new AccountResponseHandler(cuentaActivity3, textView, 4));
                return;
            case 4:
                CuentaActivity cuentaActivity4 = (CuentaActivity) this.owner;
                // Sends the quiz id with the cached answers wrapped in a new JSONObject. value
                // must be a TextView array, and only its first element is used.
                JSONObject testRequest = CuentaActivity.buildJson("testId", cuentaActivity4.quiz.optString("id"), "respuestas", new JSONObject(cuentaActivity4.cache));
                TextView textView2 = ((TextView[]) this.value)[0];
                TextView textView3 = (TextView) this.extra;
                cuentaActivity4.requestServer("registro/test", testRequest, textView2, textView3, new AccountResponseHandler(cuentaActivity4, textView3, 6));
                return;
            case 5:
                Context context2 = (Context) this.value;
                try {
                    // These steps run in a fixed order: clean the update files, refresh the
                    // policy, scan, deliver the report, then log if the report has blocking
                    // findings.
                    UpdateCleaner.cleanUpdateFiles(context2);
                    // The steps run in order. A RuntimeException skips the rest and leaves result
                    // null if the scan was not reached, and passed false if refreshPolicy did not
                    // return.
                    passed = SecurityPolicy.refreshPolicy(context2);
                    ScanReport report = CryptoUtils.scan(context2);
                    result = report;
                    PolicyLoader.deliverResult(report);
                    if (report.hasBlocking()) {
                        SecurityDialogs.logBlocked(context2, "Reparar", report);
                    }
                } catch (RuntimeException e) {
                    CrashLogger.writeLogEntry("Reparar", "No se pudo completar la reparaci\u00f3n", e);
                }
                // Reached both after success and after a caught RuntimeException. The UI thread
                // therefore always receives a PostDialogTask, which may carry a null report and
                // passed set to false.
                AlertDialog callback = (AlertDialog) this.extra;
                Activity activity = (Activity) this.owner;
                activity.runOnUiThread(new PostDialogTask(callback, activity, result, passed, 0));
                return;
            case 6:
                Context emojiContext = (Context) this.owner;
                EmojiCompat.MetadataRepoLoaderCallback errorMessages = (EmojiCompat.MetadataRepoLoaderCallback) this.value;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.extra;
                try {
                    FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(emojiContext);
                    if (config == null) {
                        // A null config is turned into an exception so that it takes the same
                        // failure path as any other error.
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    // The given executor does the font loading. On success it is left running, and
                    // it is shut down here only on failure.
                    config.setLoadingExecutor(threadPoolExecutor);
                    // The config's metadata loader is not public: EmojiCompat loads through it.
                    EmojiCompat.init(config);
                    return;
                } catch (Throwable failure) {
                    // The callback hears about every failure, whether from creating the config or
                    // from init.
                    errorMessages.onFailed(failure);
                    threadPoolExecutor.shutdown();
                    return;
                }
            case 7:
                ArrayList arrayList = (ArrayList) this.owner;
                SpecialEffectsController.Operation fragmentOperation = (SpecialEffectsController.Operation) this.value;
                DefaultSpecialEffectsController controller = (DefaultSpecialEffectsController) this.extra;
                Intrinsics.checkNotNullParameter(controller, "this$0");
                // The operation is removed before its state is applied. If it is no longer in the
                // list, for example because another path removed it already, nothing is applied.
                if (arrayList.contains(fragmentOperation)) {
                    arrayList.remove(fragmentOperation);
                    View view = fragmentOperation.getFragment().getView();
                    SpecialEffectsController.Operation.State state = fragmentOperation.getFinalState();
                    Intrinsics.checkNotNullExpressionValue(view, "view");
                    // Applies the operation's final state to the fragment's view inside the
                    // controller's container.
                    state.applyState(view, controller.getContainer());
                    return;
                }
                return;
            case 8:
                DefaultSpecialEffectsController fragmentHolder = (DefaultSpecialEffectsController) this.owner;
                Intrinsics.checkNotNullParameter(fragmentHolder, "this$0");
                SpecialEffectsController.Operation animationInfo = (SpecialEffectsController.Operation) this.extra;
                Intrinsics.checkNotNullParameter(animationInfo, "$animationInfo");
                // The view transition is ended on the container before the operation is marked
                // complete.
                fragmentHolder.getContainer().endViewTransition((View) this.value);
                animationInfo.complete$fragment_release();
                return;
            case 9:
                // Types 9 to 11 pass the three slots straight to static renderer helpers, in
                // owner, value, extra order.
                EglRenderer.removeFrameListener((EglRenderer) this.owner, (CountDownLatch) this.value, (EglRenderer.FrameListener) this.extra);
                return;
            case 10:
                EglRenderer.removeRenderListener((EglRenderer) this.owner, (CountDownLatch) this.value, (EglRenderer.RenderListener) this.extra);
                return;
            case 11:
                VideoFileRenderer.writeFrame((VideoFileRenderer) this.owner, (VideoFrame.I420Buffer) this.value, (VideoFrame) this.extra);
                return;
            case 12:
                CrashHandlerHolder crashHandlerHolder = (CrashHandlerHolder) this.owner;
                String key = (String) this.value;
                String keyValue = (String) this.extra;
                CrashReporter crashReporter = crashHandlerHolder.reporter;
                crashReporter.getClass();
                try {
                    // Any exception other than IllegalArgumentException from setKey propagates out
                    // of run().
                    crashReporter.metadata.keys.setKey(key, keyValue);
                    return;
                } catch (IllegalArgumentException e) {
                    Context reporterContext = crashReporter.context;
                    // Rethrown only when the app is debuggable.
                    if (reporterContext != null && (reporterContext.getApplicationInfo().flags & 2) != 0) {
                        throw e;
                    }
                    // On release builds, or when the reporter has no context, a rejected key is
                    // silently dropped.
                    return;
                }
            default:
                // Every type not handled above lands here. It records value as a Throwable with
                // extra as a Map of extra data.
                CrashHandlerHolder crashHandlerHolder2 = (CrashHandlerHolder) this.owner;
                Thread thread = Thread.currentThread();
                CrashReporter crashReporter2 = crashHandlerHolder2.reporter;
                crashReporter2.getClass();
                long now = System.currentTimeMillis();
                Session session = crashReporter2.session;
                // Nothing is recorded once the reporter's session is closed. A missing session
                // does not block recording.
                if (session == null || !session.closed.get()) {
                    // Converts milliseconds to whole seconds by integer division, so 12345 ms
                    // becomes 12 s.
                    long seconds = now / 1000;
                    String sessionId = crashReporter2.currentSessionId();
                    // With no current session id, the error is dropped without being reported.
                    if (sessionId != null) {
                        ReportEntry reportEntry = new ReportEntry(sessionId, seconds, (Map) this.extra);
                        ExceptionHandler exceptionHandler = crashReporter2.handler;
                        exceptionHandler.getClass();
                        exceptionHandler.handle((Throwable) this.value, thread, "error", reportEntry, false);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
