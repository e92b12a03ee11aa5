/*
 * Bundles a target object, a one-argument value and an integer kind into one Runnable, so that a
 * single class can stand in for many small callbacks that are handed to anything that runs a
 * Runnable. When run() executes, it casts target and arg to the types that the chosen kind expects
 * and performs that one action. The kinds cover font delivery, job completion, account and
 * error-log screens, security scan results, launch outcomes, SDK forwarding, serial task queues,
 * deferred providers, thread setup, task completion and reporting metadata. Any kind outside 0–21
 * falls through to the default transport flush.
 */
package app.dispatch;

import android.app.Activity;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.graphics.Typeface;
import android.os.Process;
import android.os.StrictMode;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.caldavio.socialsdk.AuthenticationClientCallback;
import com.caldavio.socialsdk.DiscordRpcClient;
import com.caldavio.socialsdk.NativeCalls;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.ForcedSender;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import es.caldetro.game.ui.UI;
import es.caldetro.game.ui.widgets.HeightProvider;
import es.caldetro.launcher.cuenta.CuentaActivity;
import es.caldetro.launcher.diagnostico.RegistroErroresActivity;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicMarkableReference;

import org.json.JSONObject;

import app.voice.VoiceCallback;
import app.compat.TaskQueue;
import app.concurrent.ThreadConfig;
import app.crash.CrashLogger;
import app.inject.DeferredProvider;
import app.inject.ProviderCollection;
import app.integrity.DialogClickListener;
import app.integrity.LaunchGate;
import app.integrity.PolicyLoader;
import app.integrity.ScanReport;
import app.integrity.SecurityController;
import app.integrity.SecurityDialogs;
import app.integrity.VoiceChatGuard;
import app.notification.NotificationHelper;
import app.reporting.FlagStore;
import app.reporting.ReportingCore;
import app.reporting.exec.WorkerPool;
import app.reporting.meta.AtomicCacheEntry;
import app.reporting.util.ConfigEntry;
import app.socialsdk.dispatch.DeferredTask;
import app.transport.TransportTask;
import status.LaunchResult;

/**
 * Runs one of several deferred actions, selected by {@code kind}, on a target with one argument.
 */
public final class DispatchTask implements Runnable {
   /**
    * Selects the branch in run(). Values 0 to 21 have explicit cases, and every other value runs
    * the default transport-and-latch branch.
    */
   public final int kind;
   public final Object target;
   public final Object arg;

   /**
    * Parameters come in the order target, kind, arg. Nothing is checked here, so a target or arg
    * of the wrong type only shows up as a ClassCastException when run() executes.
    */
   public DispatchTask(Object target, int kind, Object arg) {
      this.kind = kind;
      this.target = target;
      this.arg = arg;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            ResourcesCompat.FontCallback identity = (ResourcesCompat.FontCallback)this.target;
            Typeface typeface = (Typeface)this.arg;
            identity.onFontRetrieved(typeface);
            break;
         case 1:
            JobService service = (JobService)this.target;
            JobParameters params = (JobParameters)this.arg;
            service.jobFinished(params, false);
            break;
         case 2: {
            CuentaActivity account = (CuentaActivity)this.target;
            JSONObject response = (JSONObject)this.arg;
            // optJSONObject returns null when "test" is missing or is not an object, so such a
            // response keeps the quiz already stored instead of clearing it. The cache is cleared
            // either way before the review is shown.
            JSONObject quiz = response.optJSONObject("test");
            if(quiz != null) {
               account.quiz = quiz;
            }

            account.cache.clear();
            account.showReview();
            break;
         }
         case 3: {
            CuentaActivity account = (CuentaActivity)this.target;
            EditText input = (EditText)this.arg;
            // Trimming drops surrounding whitespace, for example a trailing newline from a paste,
            // before the text reaches showRecovery.
            String text = input.getText().toString().trim();
            account.showRecovery(text);
            break;
         }
         case 4: {
            RegistroErroresActivity log = (RegistroErroresActivity)this.target;
            // The text may arrive after the screen has closed. In that case both label and logText
            // are left untouched, so the two never disagree.
            if(!log.isFinishing() && !log.isDestroyed()) {
               String text = (String)this.arg;
               log.label = text;
               log.logText.setText(text);
            }
            break;
         }
         case 5: {
            VoiceCallback callback = (VoiceCallback)this.target;
            ScanReport report = (ScanReport)this.arg;
            callback.onReport(report);
            break;
         }
         case 6: {
            // Delivers the same report to every callback in the set's insertion order; an empty
            // set does nothing. An exception from one callback stops delivery to the callbacks
            // after it.
            Iterator iterator = ((LinkedHashSet)this.target).iterator();

            while(iterator.hasNext()) {
               VoiceCallback callback = (VoiceCallback)iterator.next();
               ScanReport report = (ScanReport)this.arg;
               callback.onReport(report);
            }
            break;
         }
         case 7: {
            SecurityController controller = (SecurityController)this.target;
            ScanReport report = (ScanReport)this.arg;
            String message;
            // A report with a blocking finding gets a message that carries its id; any other
            // report is treated as an expired session. Both paths show a long toast and then
            // finish the game activity.
            if(report.hasBlocking()) {
               message = "Falló la revisión de seguridad. Código de detección: " + report.id;
            } else {
               message = "La sesión segura venció. Vuelve a abrir la app y conéctate de nuevo.";
            }

            Activity game = controller.game;
            Toast toast = Toast.makeText(game, message, 1);
            toast.show();
            game.finish();
            break;
         }
         case 8: {
            Activity activity = (Activity)this.target;
            ScanReport report = (ScanReport)this.arg;
            // micRunning is cleared in finally, so the flag is released even when logging, result
            // delivery or the dialog throws, and also when the activity is already finishing and
            // nothing is shown.
            AtomicBoolean running = VoiceChatGuard.micRunning;

            try {
               if(!activity.isFinishing()) {
                  SecurityDialogs.logBlocked(activity, "Jugar", report);
                  PolicyLoader.deliverResult(report);
                  SecurityDialogs.showProblemDialog(activity, report);
               }
            } finally {
               running.set(false);
            }
            break;
         }
         case 9: {
            Activity activity = (Activity)this.target;
            LaunchResult result = (LaunchResult)this.arg;
            AtomicBoolean running = VoiceChatGuard.micRunning;

            try {
               if(!activity.isFinishing()) {
                  // On success the last-seen value is recorded before the launch intent starts. On
                  // failure a non-cancelable dialog shows result.message, with an OK button and a
                  // neutral button handled by DialogClickListener kind 5.
                  if(result.success) {
                     NotificationHelper.recordLastSeen(activity);
                     activity.startActivity(LaunchGate.createLaunchIntent(activity));
                  } else {
                     AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                     builder.setTitle("Falló la sesión segura");
                     builder.setMessage(result.message);
                     builder.setPositiveButton("OK", null);
                     builder.setNeutralButton("Registro de errores", new DialogClickListener(activity, 5));
                     builder.setCancelable(false);
                     builder.show();
                  }
               }
            } catch (Exception e) {
               CrashLogger.writeLogEntry("Jugar", "No se pudo abrir el juego después de la revisión de seguridad", e);
               Toast.makeText(activity, "No se pudo crear la sesión segura del juego.", 1).show();
            } finally {
               running.set(false);
            }
            break;
         }
         case 10:
            // ComponentActivity's addObserverForBackInvoker is private: its observer, written with
            // the public API, hands the activity's back dispatcher over once the activity is created.
            ComponentActivity owner = (ComponentActivity)this.target;
            // The observer receives every lifecycle event but acts only on ON_CREATE, when the
            // activity's back-invoked dispatcher is handed to the OnBackPressedDispatcher passed
            // as arg.
            owner.getLifecycle().addObserver((LifecycleEventObserver)(source, event) -> {
               if(event == Lifecycle.Event.ON_CREATE) {
                  ((OnBackPressedDispatcher)this.arg).setOnBackInvokedDispatcher(owner.getOnBackInvokedDispatcher());
               }
            });
            break;
         case 11:
            // This case and cases 12–14 only forward the pair to a static method, with target and
            // arg in the order that method takes them.
            DiscordRpcClient.sendPosted((DiscordRpcClient)this.target, (String)this.arg);
            break;
         case 12: {
            String token = (String)this.target;
            AuthenticationClientCallback callback = (AuthenticationClientCallback)this.arg;
            NativeCalls.sendToken(token, callback);
            break;
         }
         case 13:
            UI.invokeDialogTextoJuego((UI)this.target, (String)this.arg);
            break;
         case 14:
            HeightProvider.updateHeight((HeightProvider)this.target, (View)this.arg);
            break;
         case 15: {
            TaskQueue queue = (TaskQueue)this.target;
            Runnable task = (Runnable)this.arg;

            try {
               // scheduleNext runs in finally, so a task that throws does not stall the queue. Its
               // exception still propagates out of run().
               task.run();
            } finally {
               queue.scheduleNext();
            }
            break;
         }
         case 16: {
            DeferredProvider deferred = (DeferredProvider)this.target;
            Provider provider = (Provider)this.arg;
            // A second provide is rejected before any state changes. Under the lock the pending
            // handler is taken and cleared while the delegate is set. The handler then runs
            // outside the lock, so its work does not hold the monitor.
            if(deferred.delegate != DeferredProvider.EMPTY) {
               throw new IllegalStateException("provide() can be called only once.");
            }

            Deferred.DeferredHandler handler;
            synchronized(deferred) {
               handler = deferred.handler;
               deferred.handler = null;
               deferred.delegate = provider;
            }

            handler.handle(provider);
            break;
         }
         case 17: {
            ProviderCollection collection = (ProviderCollection)this.target;
            Provider provider = (Provider)this.arg;
            synchronized(collection) {
               // A null values list means the collection has not been resolved yet, so the
               // provider is queued. Otherwise its value is fetched at once, and both branches
               // stay under the collection's lock.
               if(collection.values == null) {
                  collection.pendingProviders.add(provider);
               } else {
                  collection.values.add(provider.get());
               }
            }
            break;
         }
         case 18: {
            ThreadConfig config = (ThreadConfig)this.target;
            // Priority and the optional StrictMode policy apply to the thread that calls run(),
            // before the wrapped runnable executes. A null policy leaves the thread's current
            // policy in place.
            Process.setThreadPriority(config.priority);
            StrictMode.ThreadPolicy policy = config.threadPolicy;
            if(policy != null) {
               StrictMode.setThreadPolicy(policy);
            }

            ((Runnable)this.arg).run();
            break;
         }
         case 19: {
            Callable callable = (Callable)this.target;
            TaskCompletionSource sink = (TaskCompletionSource)this.arg;

            try {
               // Both the result and any Exception are routed to the task source, so waiters
               // always see completion. An Error thrown by the callable is not caught and escapes
               // run().
               sink.setResult(callable.call());
            } catch (Exception e) {
               sink.setException(e);
            }
            break;
         }
         case 20: {
            FlagStore store = (FlagStore)this.target;
            String key = (String)this.arg;
            // This kind always stores false under the given key.
            Boolean flag = Boolean.FALSE;
            store.setFlag(key, flag);
            break;
         }
         case 21: {
            ReportingCore core = (ReportingCore)this.target;
            String input = (String)this.arg;
            AtomicCacheEntry entry = core.controller.metadata;
            // The input goes through ConfigEntry.truncate with a limit of 1024 before it is
            // compared. Null matches only null, and any other value uses equals; for example,
            // storing "a" when "a" is already cached changes nothing.
            String value = ConfigEntry.truncate(1024, input);
            AtomicMarkableReference lock = (AtomicMarkableReference)entry.cache;
            synchronized(lock) {
               String current = (String)((AtomicMarkableReference)entry.cache).getReference();
               boolean unchanged;
               if(value == null) {
                  unchanged = current == null;
               } else {
                  unchanged = value.equals(current);
               }

               if(unchanged) {
                  // This return leaves run() without marking the entry or scheduling work. It
                  // behaves like break because nothing follows the switch.
                  return;
               }

               ((AtomicMarkableReference)entry.cache).set(value, true);
            }

            ((WorkerPool)entry.workers).background.submit(new DeferredTask(18, entry));
            // The new value is stored with its mark set to true. DeferredTask 18 is then submitted
            // to the background pool outside the lock.
            break;
         }
         default: {
            TransportTask task = (TransportTask)this.target;

            try {
               // Sends the task's transport at HIGHEST priority and blocks until that call
               // returns. countDown follows, so a thread waiting on the latch resumes whether
               // sending succeeded or failed.
               ForcedSender.sendBlocking(task.transport, Priority.HIGHEST);
            } catch (Exception e) {
               // Scheduling is best effort; the latch is released either way.
            }

            ((CountDownLatch)this.arg).countDown();
         }
      }

   }
}
