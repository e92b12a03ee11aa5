/*
 * Runnable that holds a kind code and one target object, and when run it performs one small action
 * chosen by kind, casting target to the type that kind expects. The carousel layout listener posts
 * it with kind 0. Kind 8 runs one signed security heartbeat for a game controller, and kind 11
 * loads emoji font metadata through loadEmojiFonts. Kind 18 and every kind without its own case
 * copy marked data into a store, clearing the mark under a lock first. A target of the wrong type
 * fails with ClassCastException only when the task runs.
 */
package app.socialsdk.dispatch;

import app.config.ConfigStore;
import app.crash.CrashLogger;
import app.dispatch.DispatchTask;
import app.emoji.FontMetadataLoader;
import app.executor.TaskExecutor;
import app.export.ExportListener;
import app.host.HostPingThread;
import app.listener.EmojiMetadata;
import app.integrity.CryptoUtils;
import app.integrity.ScanReport;
import app.integrity.SecurityApi;
import app.integrity.SecurityController;
import app.integrity.SecurityDialogs;
import app.integrity.SecuritySession;
import app.owner.ViewOwner;
import app.reporting.meta.AtomicCacheEntry;
import app.reporting.meta.CustomKeys;
import app.reporting.util.ConfigEntry;
import app.sheet.SheetHolder;
import app.widgets.PopupHolder;
import app.widgets.ValueHolder;
import severity.SeverityMapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.HandlerThread;
import android.os.Trace;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.provider.FontsContractCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.caldavio.socialsdk.DiscordRpcClient;
import com.caldavio.socialsdk.NativeCalls;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import es.caldetro.game.PresenciaDiscord;
import es.caldetro.game.SAMP;
import es.caldetro.launcher.UpdateService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class DeferredTask implements java.lang.Runnable {

    /**
     * Selects the branch in run; any value without its own case, negative ones included, goes to
     * the default branch, which expects CustomKeys.
     */
    public final int kind;

    /**
     * Its runtime type must match the type that the selected kind casts it to.
     */
    public final java.lang.Object target;

    public DeferredTask(int kind, java.lang.Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0: {
                ((CarouselLayoutManager) (target)).notifyItemSizeChanged();
                return;
            }
            case 1: {
                View view = (View) (target);
                ((InputMethodManager) ContextCompat.getSystemService(view.getContext(), InputMethodManager.class)).showSoftInput(view, 1);
                return;
            }
            case 2: {
                ViewOwner owner = (ViewOwner) (target);
                owner.getClass();
                // Wraps the owner in an ExportListener of kind 7 and hands it to the owner's
                // executor, so the work runs there and not on the thread running this task.
                ExportListener listener = new ExportListener(7, owner);
                ((TaskExecutor) (owner.executor)).execute(listener);
                return;
            }
            case 3: {
                SheetHolder holder = (SheetHolder) (target);
                // The pending flag is cleared no matter which settle branch below runs.
                holder.pending = false;
                SideSheetBehavior behavior = (SideSheetBehavior) (holder.sideSheet);
                ViewDragHelper dragHelper = holder.dragHelper;
                // While the drag helper is still settling, the holder settles to its target state
                // itself. Otherwise the behavior is only moved when its state equals 2 (settling),
                // and any other value does nothing.
                if ((dragHelper != null) && (dragHelper.continueSettling(true))) {
                    holder.settle(holder.targetState);
                } else if (behavior.getState() == 2) {
                    behavior.setState(holder.targetState);
                }
                return;
            }
            case 4: {
                EmojiMetadata holder = (EmojiMetadata) (target);
                // A service already marked stopped skips the download.
                if (!((UpdateService) (holder.service)).stopped) {
                    ((UpdateService) (holder.service)).downloadUpdate();
                }
                return;
            }
            case 5: {
                ((ValueHolder) (target)).setActive(true);
                return;
            }
            case 6: {
                PopupHolder holder = (PopupHolder) (target);
                // The popup state is read once, then passed to setShowing and stored in showing,
                // so both get the same value.
                boolean popupShowing = holder.view.isPopupShowing();
                holder.setShowing(popupShowing);
                holder.showing = popupShowing;
                return;
            }
            case 7: {
                ((TextInputLayout) (target)).getEditText().requestLayout();
                return;
            }
            case 8: {
                // Runs only if the controller has not been stopped and the game activity is not
                // finishing. Each run scans once, sends one signed heartbeat and updates the
                // failure count.
                SecurityController controller = (SecurityController) (target);
                if(!controller.stopped.get() && !controller.game.isFinishing()) {
                    ScanReport report = CryptoUtils.scanReport(controller.game);
                    SAMP game = controller.game;
                    // Any early exit or exception below marks this run as failed, and each failure
                    // counts toward the retry limit.
                    boolean success = true;
                    heartbeat: {
                        try {
                            String baseUrl = SecurityApi.validatedBaseUrl();
                            // An empty base URL or an empty session id skips the network call and
                            // counts as a failure.
                            if (baseUrl.isEmpty()) {
                                success = false;
                                break heartbeat;
                            }
                            String sessionId = SecuritySession.sessionId(game);
                            if (sessionId.isEmpty()) {
                                success = false;
                                break heartbeat;
                            }
                            long sequence;
                            // Reading, incrementing and writing the counter under the
                            // SecuritySession class lock stops two runs here from reading the same
                            // previous value.
                            synchronized(SecuritySession.class){
                                SharedPreferences preferences = game.getSharedPreferences("vidarol_security_session", 0);
                                long previous = preferences.getLong("heartbeat_sequence", 0);
                                // With no stored value the sequence starts at 1 (0 + 1), and after
                                // Long.MAX_VALUE it wraps back to 1, never to 0 or a negative.
                                sequence = previous == 9223372036854775807L ? 1 : previous + 1;
                                preferences.edit().putLong("heartbeat_sequence", Long.valueOf(sequence)).apply();
                            }
                            long now = System.currentTimeMillis();
                            String reportDigest = SecurityApi.buildSignature(report);
                            // The signature is the hex digest of the UTF-8 heartbeat payload,
                            // which is built from the same sequence, time, session id, report
                            // digest and blocking flag that are sent as fields below.
                            String signature = CryptoUtils.hexDigest(SecurityApi.buildHeartbeatPayload(sequence ,now ,sessionId ,reportDigest ,report.hasBlocking()).getBytes(StandardCharsets.UTF_8));
                            JSONObject request = new JSONObject();
                            request.put("session_id", sessionId);
                            request.put("sequence", sequence);
                            request.put("unix_ms", now);
                            request.put("report_digest", reportDigest);
                            request.put("blocked", report.hasBlocking());
                            request.put("highest_severity", SeverityMapper.toLabel(report.highestLevel()));
                            request.put("signature", signature);
                            JSONObject response = SecurityApi.postJson(baseUrl.concat("/v1/mobile/heartbeat"), request);
                            // expires_at_ms is stored only when it lies in the future; a missing
                            // field reads as 0 and is ignored.
                            long expiresAt = response.optLong("expires_at_ms", 0);
                            if(expiresAt > System.currentTimeMillis()) {
                                synchronized(SecuritySession.class) {
                                    game.getSharedPreferences("vidarol_security_session", 0).edit().putLong("expires_at_ms", expiresAt).apply();
                                }
                            }
                            // A missing or false ok clears the local session and counts as a
                            // failure.
                            if(!response.optBoolean("ok", false)) {
                                success = false;
                                CrashLogger.writeLogEntry("Seguridad", "El servicio de seguridad cerró la sesión", null);
                                SecuritySession.clearSession(game);
                            }
                        } catch(Exception ex) {
                            CrashLogger.writeLogEntry("Seguridad", "Falló un aviso de la sesión segura", ex);
                            success = false;
                        }
                    }
                    // A success resets the count to zero, and each failed run adds one, so four
                    // failures in a row reach the limit.
                    if (success) {
                        controller.retryCount = 0;
                    } else {
                        controller.retryCount++;
                    }

                    // Loss of contact only counts when the scan found nothing blocking; for
                    // example, retryCount 4 with a clean report ends the game.
                    boolean lostContact = !report.hasBlocking() && controller.retryCount >= 4;
                    if(report.hasBlocking() || lostContact) {
                        if (report.hasBlocking()) {
                            report.highestLevel();
                        }
                        // The compare-and-set lets only the first run that gets here log and post
                        // the shutdown task, and later runs skip it while checking stays true.
                        if (controller.checking.compareAndSet(false, true)) {
                            if(report.hasBlocking()) {
                                CrashLogger.writeLogEntry("Juego", "Se cerró el juego: falló la revisión de seguridad (" + report.id + "): " + SecurityDialogs.describeFiles(controller.game, report), null);
                            } else {
                                CrashLogger.writeLogEntry("Juego", "Se cerró el juego: se perdió el contacto con el servicio de seguridad (" + controller.retryCount + " avisos seguidos sin respuesta)", null);
                            }

                            // Runs a DispatchTask of kind 7 with the report on the UI thread.
                            controller.game.runOnUiThread(new DispatchTask(controller, 7, report));
                        }
                    }
                }
                return;
            }
            case 9: {
                androidx.activity.FullyDrawnExecutor executor = (androidx.activity.FullyDrawnExecutor) (target);
                // The stored runnable runs before the field is cleared, so if run throws, the
                // field still holds it.
                java.lang.Runnable pendingRunnable = executor.o;
                if (pendingRunnable != null) {
                    pendingRunnable.run();
                    executor.o = null;
                }
                return;
            }
            case 10: {
                // A merged lambda of a library (in androidx.activity) that no served public class
                // matches; nothing in the program builds this kind.
                return;
            }
            case 11: {
                this.loadEmojiFonts();
                return;
            }
            case 12: {
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) (target);
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // With no resumed activity, ON_PAUSE is sent. ON_STOP also needs no started
                // activity and the pause sent, so in a single run ON_PAUSE always goes out before
                // ON_STOP.
                owner.dispatchPauseIfNeeded$lifecycle_process_release();
                owner.dispatchStopIfNeeded$lifecycle_process_release();
                return;
            }
            case 13: {
                HostPingThread thread = (HostPingThread) (target);
                // Refreshes the adapter row at the thread's index.
                thread.adapter.notifyItemChanged(thread.index);
                return;
            }
            case 14: {
                DiscordRpcClient.disconnectPosted(((DiscordRpcClient) (target)));
                return;
            }
            case 15: {
                NativeCalls.sendValue(((java.lang.String) (target)));
                return;
            }
            case 16: {
                // A merged lambda of Material's timepicker (a class that is not public); nothing
                // in the program builds this kind.
                return;
            }
            case 17: {
                PresenciaDiscord.quitThread(((HandlerThread) (target)));
                return;
            }
            case 18: {
                AtomicCacheEntry entry = (AtomicCacheEntry) (target);
                // The markable reference itself serves as the lock for the check-and-clear below.
                java.lang.Object lock = ((AtomicMarkableReference) (entry.cache));
                boolean changed = false;
                java.lang.String reference;
                synchronized(lock) {
                    // Only a marked reference is taken, and its mark is cleared in the same locked
                    // step, so each marking leads to at most one store write.
                    if (((AtomicMarkableReference) (entry.cache)).isMarked()) {
                        changed = true;
                        reference = ((java.lang.String) (((AtomicMarkableReference) (entry.cache)).getReference()));
                        ((AtomicMarkableReference) (entry.cache)).set(reference, false);
                    } else {
                        reference = null;
                    }
                }
                if(changed) {
                    ((ConfigStore) (entry.store)).put(((java.lang.String) (entry.key)), reference);
                }
                return;
            }
            default: {
                CustomKeys holder = (CustomKeys) target;
                // pendingWrite is cleared before the snapshot is taken.
                AtomicReference pending = holder.pendingWrite;
                Map map = null;
                pending.set(null);
                synchronized (holder) {
                    // Under the holder lock, a marked entry is copied into an unmodifiable map
                    // while its own lock is held, and then the mark is cleared; an unmarked entry
                    // leaves map null, so nothing is written.
                    if (holder.keys.isMarked()) {
                        ConfigEntry ref = holder.keys.getReference();
                        synchronized (ref) {
                            map = Collections.unmodifiableMap(new HashMap<>(ref.values));
                        }
                        holder.keys.set(holder.keys.getReference(), false);
                    }
                }
                if (map != null) {
                    AtomicCacheEntry cacheEntry = holder.metadata;
                    // The entries are written outside both locks, under the metadata key and with
                    // the holder's internal flag.
                    cacheEntry.store.putEntries(cacheEntry.key, map, holder.internal);
                }
                return;
            }
        }
    }

    /**
     * Fetches the emoji font, builds a Typeface and a memory-mapped buffer from it, creates a
     * MetadataRepo and hands it to onLoaded on the callback read from u. Any failure along the way
     * goes to onFailed instead, and loader.a() is called after either outcome.
     */
    private final void loadEmojiFonts() {
        final FontMetadataLoader loader = (FontMetadataLoader) this.target;
        Object lock = loader.q;
        synchronized(lock) {
            // With no callback set, nothing is fetched and a() is not called.
            if (loader.u == null) {
                return;
            }
        }
        try {
            FontsContractCompat.FontInfo fontFetchResult = loader.b();
            int resultCode = fontFetchResult.getResultCode();

            if(resultCode == 2) {
                synchronized (loader.q) {
                }
            }

            // FontsContractCompat uses 0 to mean OK; any other code throws and reaches onFailed,
            // so for example 1 gives "fetchFonts result is not OK. (1)".
            if(resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }

            MetadataRepo emojiMetadata;
            try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                FontRequestEmojiCompatConfig.FontProviderHelper configHolder = loader.p;
                Context context = loader.n;
                configHolder.getClass();
                FontsContractCompat.FontInfo[] fonts = {fontFetchResult};
                // Builds the Typeface from the single fetched font with style 0.
                final Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, fonts, 0);
                // Maps the font file from its URI into memory, and a null buffer or typeface
                // throws "Unable to open file." on to onFailed.
                ByteBuffer buffer = TypefaceCompatUtil.mmap(loader.n, null, fontFetchResult.getUri());
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }

                try {
                    // Each Trace.beginSection is closed in its own finally block, so the sections
                    // stay balanced even when creating the repo throws.
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    emojiMetadata = MetadataRepo.create(typeface, buffer);
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }

            // The callback is read again under the lock, so one that was cleared in the meantime
            // is not called.
            synchronized (loader.q) {
                EmojiCompat.MetadataRepoLoaderCallback callback = loader.u;
                if (callback != null) {
                    callback.onLoaded(emojiMetadata);
                }
            }

            loader.a();
            return;
        } catch (Throwable t) {
            synchronized (loader.q) {
                EmojiCompat.MetadataRepoLoaderCallback callback = loader.u;
                if (callback != null) {
                    callback.onFailed(t);
                }
            }

            loader.a();
        }
    }
}
