/*
 * Dispatches update-flow Messages by the kind fixed in its constructor and casts target to the
 * object that constructor stored. Kind 4 serves the update service: each incoming message sets the
 * reply channel from replyTo, then the handler starts updates, downloads pending files, checks
 * game files, or replies with the current state or status. Kind 0 forwards download progress over
 * that same reply channel. Kinds 2 and 3 drive the splash and update screens from codes 1, 2, 4, 5
 * and 9, answering with dialogs, progress views, activity switches or follow-up codes through
 * sendMessage. Kind 1 turns code 3 into a session event, and any other kind relays dialog button
 * clicks.
 */
package app.update;

import androidx.appcompat.app.AlertDialog;

import app.session.SessionManager;

import app.info.UpdateInfo;

import app.tasks.UpdateTask;

import app.event.SessionUpdateEvent;

import app.updater.DialogClickListener;
import app.updater.RetryDialogListener;
import app.updater.ServiceState;
import app.updater.UpdateDialogListener;
import app.updater.UpdateResult;

import app.crash.CrashLogger;

import app.strings.StringDecoder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.ProgressBar;

import com.google.android.material.textview.MaterialTextView;

import app.backup.BackupUtils;
import app.backup.LauncherUtils;
import app.backup.UpdateSession;

import app.download.DownloadComponent;

import es.caldetro.launcher.MainActivity;
import es.caldetro.launcher.SplashActivity;
import es.caldetro.launcher.UpdateActivity;
import es.caldetro.launcher.UpdateService;

import app.export.ExportListener;

import app.sessionupdate.SessionHolder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

public final class UpdateHandler extends Handler {
    /**
     * Selects the branch: 0 to 4 come from the typed constructors and 5 from the no-argument one.
     * Any value outside 0 to 4 falls to the default dialog-button branch.
     */
    public final int kind;
    /**
     * Must hold the type its kind expects, since each branch casts it without a check; a mismatch
     * throws ClassCastException in handleMessage. Kind 0 checks for null, while kinds 2, 3, 4 and
     * the default branch dereference it directly.
     */
    public Object target;

    /**
     * Runs on the looper the constructor chose: the main looper for kinds 0 to 3, the supplied
     * looper for kind 4, and the creating thread's looper for kind 5. Kind 4's file downloads
     * therefore block whichever looper was supplied.
     */
    @Override
    public final void handleMessage(Message msg) {
        switch (kind) {
            case 0:
                if (msg.what != 1) {
                    super.handleMessage(msg);
                    return;
                }
                UpdateTask downloadTask = (UpdateTask) target;
                if (downloadTask != null) {
                    UpdateInfo manifest = (UpdateInfo) msg.obj;
                    UpdateService service = (UpdateService) downloadTask.service;
                    // Builds a code-4 reply, the code the service branch also uses for state. It
                    // carries DOWNLOADING, a true flag, the manifest's total size and the
                    // session's bytes so far, and replyTo lets the client answer the service.
                    Message response = Message.obtain(service.handler, 4);
                    UpdateSession session = (UpdateSession) downloadTask.session;
                    response.getData().putString(StringDecoder.decode(-78802683883016L), ServiceState.DOWNLOADING.name());
                    response.getData().putBoolean(StringDecoder.decode(-78832748654088L), true);
                    response.getData().putLong(StringDecoder.decode(-78888583228936L), manifest.size);
                    response.getData().putLong(StringDecoder.decode(-78922942967304L), session.downloadedBytes);
                    response.replyTo = service.localMessenger;
                    Messenger clientMessenger = service.clientMessenger;
                    // Nothing is sent until a client has registered through the service branch. A
                    // RemoteException means the client is gone, and the update is simply dropped.
                    if (clientMessenger != null) {
                        try {
                            clientMessenger.send(response);
                            return;
                        } catch (RemoteException e) {
                            return;
                        }
                    }
                    return;
                }
                return;
            case 1:
                if (msg.what == 3) {
                    BaseBundle bundle = msg.getData();
                    // A missing bundle or key becomes an empty string, so the event always carries
                    // non-null text.
                    String updateExtra = bundle == null ? null : bundle.getString("SessionUpdateExtra");
                    if (updateExtra == null) {
                        updateExtra = "";
                    }
                    SessionHolder sessionHolder = (SessionHolder) target;

                    SessionManager.dispatch(SessionManager.getSession(sessionHolder),
                            new SessionUpdateEvent(updateExtra, null));
                    return;
                }
                msg.toString();
                super.handleMessage(msg);
                return;
            case 2:
                SplashActivity activity = (SplashActivity) target;
                // A finishing or destroyed splash screen ignores every message, which keeps
                // dialogs and activity starts off a window that is going away.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                int what = msg.what;
                if (what == 4) {
                    ServiceState updateState;
                    try {
                        // Unknown state names fall back to IDLE instead of letting
                        // IllegalArgumentException escape.
                        updateState = ServiceState.valueOf(msg.getData().getString(StringDecoder.decode(-42024878927368L), StringDecoder.decode(-42054943698440L)));
                    } catch (IllegalArgumentException ignored) {
                        updateState = ServiceState.IDLE;
                    }
                    // Only IDLE and CHECKING trigger a follow-up; any other state is ignored.
                    if (updateState == ServiceState.IDLE) {
                        // Follow-up codes go through the activity's sendMessage. In the service
                        // branch, code 5 requests the status reply and code 4 the state reply, so
                        // CHECKING asks for the state again.
                        activity.sendMessage(5);
                        return;
                    } else if (updateState == ServiceState.CHECKING) {
                        activity.sendMessage(4);
                        return;
                    } else {
                        return;
                    }
                } else if (what != 5) {
                    return;
                }
                UpdateResult result;
                try {
                    // Same fallback as above: an unknown result name is treated as NONE.
                    result = UpdateResult.valueOf(msg.getData().getString(StringDecoder.decode(-42059238665736L), StringDecoder.decode(-42089303436808L)));
                } catch (IllegalArgumentException ignored) {
                    result = UpdateResult.NONE;
                }
                StringDecoder.decode(-42093598404104L);
                StringDecoder.decode(-42158022913544L);
                Objects.toString(result);
                // NONE offers three buttons whose listeners get codes 0, 1 and 2, while
                // LAUNCHER_OUTDATED and UPDATE_AVAILABLE get one button each, with codes 3 and 4.
                // All three dialogs are non-cancelable, so the user can leave them only through a
                // button.
                if (result == UpdateResult.NONE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    String title = StringDecoder.decode(-42218152455688L);
                    builder.setTitle(title);
                    String message = StringDecoder.decode(-42402836049416L);
                    builder.setMessage(message);
                    builder.setPositiveButton(StringDecoder.decode(-42849512648200L), new UpdateDialogListener(this, 0));
                    builder.setNeutralButton(StringDecoder.decode(-42875282451976L), new UpdateDialogListener(this, 1));
                    builder.setNegativeButton(StringDecoder.decode(-42896757288456L), new UpdateDialogListener(this, 2));
                    builder.setCancelable(false);
                    builder.show();
                    return;
                } else if (result == UpdateResult.LAUNCHER_OUTDATED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    String title = StringDecoder.decode(-42982656634376L);
                    builder.setTitle(title);
                    String message = StringDecoder.decode(-43094325784072L);
                    builder.setMessage(message);
                    builder.setPositiveButton(StringDecoder.decode(-43347728854536L), new UpdateDialogListener(this, 3));
                    builder.setCancelable(false);
                    builder.show();
                    return;
                } else if (result == UpdateResult.UPDATE_AVAILABLE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    String title = StringDecoder.decode(-43377793625608L);
                    builder.setTitle(title);
                    String message = StringDecoder.decode(-43480872840712L);
                    builder.setMessage(message);
                    builder.setPositiveButton(StringDecoder.decode(-43755750747656L), new UpdateDialogListener(this, 4));
                    builder.setCancelable(false);
                    builder.show();
                    return;
                } else {
                    // Any other result opens the main screen with one extra and closes the splash.
                    // A failure to start it is swallowed, which leaves the splash in place.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        try {
                            Intent intent = new Intent(activity, MainActivity.class);
                            intent.putExtra(StringDecoder.decode(-44795132833288L), StringDecoder.decode(-44846672440840L));
                            activity.startActivity(intent);
                            activity.finish();
                        } catch (Exception e) {
                            StringDecoder.decode(-44962636557832L);
                            StringDecoder.decode(-45027061067272L);
                        }
                    }
                    return;
                }
            case 3:
                UpdateActivity activity2 = (UpdateActivity) target;
                // Same guard as the splash branch: messages for a closing update screen are
                // dropped.
                if (activity2.isFinishing() || activity2.isDestroyed()) {
                    return;
                }
                int what2 = msg.what;
                if (what2 == 1) {
                    StringDecoder.decode(-63555549982216L);
                    StringDecoder.decode(-63619974491656L);
                    // Code 1 with its flag set sends code 2, which the service branch answers by
                    // downloading the APK or calling notifyFailure directly. With the flag unset,
                    // the message changes nothing on screen.
                    if (msg.getData().getBoolean(StringDecoder.decode(-63731643641352L), false)) {
                        int state = UpdateActivity.STATE_IDLE;
                        if (!activity2.sendMessage(2)) {
                            StringDecoder.decode(-63761708412424L);
                            StringDecoder.decode(-63826132921864L);
                            return;
                        }
                        return;
                    }
                    StringDecoder.decode(-64070946057736L);
                    StringDecoder.decode(-64135370567176L);
                    return;
                } else if (what2 != 2) {
                    if (what2 == 4) {
                        StringDecoder.decode(-65475400363528L);
                        StringDecoder.decode(-65539824872968L);
                        // Unknown names become IDLE, and the switch below works on declaration
                        // order, so reordering the ServiceState constants changes which display
                        // each state produces.
                        String string = msg.getData().getString(StringDecoder.decode(-65660083957256L), StringDecoder.decode(-65690148728328L));
                        StringDecoder.decode(-65694443695624L);
                        StringDecoder.decode(-65758868205064L);
                        ServiceState downloadState;
                        try {
                            downloadState = ServiceState.valueOf(string);
                        } catch (IllegalArgumentException ignored) {
                            downloadState = ServiceState.IDLE;
                        }
                        switch (downloadState.ordinal()) {
                            case 0:
                                // Sends code 1, which in the service branch downloads pending
                                // files, at most once per run. downloadRunning is set only when
                                // sendMessage reports success, so a failed send is retried on the
                                // next state message.
                                if (!activity2.downloadRunning && activity2.sendMessage(1)) {
                                    activity2.downloadRunning = true;
                                }
                                return;
                            case 1:
                            case 2:
                                // Ordinals 1 and 2 share this display, and the title changes on
                                // every such message even when no progress data comes with it.
                                MaterialTextView titleView = (MaterialTextView) activity2.findViewById(2131296992);
                                String titleText = StringDecoder.decode(-65818997747208L);
                                titleView.setText(titleText);
                                boolean showDetails = msg.getData().getBoolean(StringDecoder.decode(-65917781995016L), false);
                                // Progress views change only when the flag is set. The bar is
                                // fixed to a 0 to 100 scale, and percentOf turns the current and
                                // total counts into its value.
                                if (showDetails) {
                                    long total = msg.getData().getLong(StringDecoder.decode(-65973616569864L), 0L);
                                    long current = msg.getData().getLong(StringDecoder.decode(-65999386373640L), 0L);
                                    int percent = UpdateActivity.percentOf(current, total);
                                    ProgressBar progressBar = (ProgressBar) activity2.findViewById(2131296805);
                                    progressBar.setIndeterminate(false);
                                    progressBar.setMax(100);
                                    progressBar.setProgress(percent);
                                    MaterialTextView percentView = (MaterialTextView) activity2.findViewById(2131296804);
                                    String percentText = percent +
                                            StringDecoder.decode(-66033746112008L);
                                    percentView.setText(percentText);
                                    MaterialTextView statusView = (MaterialTextView) activity2.findViewById(2131296555);
                                    String statusText = StringDecoder.decode(-66042336046600L);
                                    statusView.setText(statusText);
                                    MaterialTextView sizeView = (MaterialTextView) activity2.findViewById(2131296894);
                                    String sizeString = StringDecoder.decode(-66046631013896L);
                                    sizeView.setText(sizeString);
                                    return;
                                }
                                return;
                            case 3:
                                MaterialTextView stageView = (MaterialTextView) activity2.findViewById(2131296992);
                                String stageText = StringDecoder.decode(-66050925981192L);
                                stageView.setText(stageText);
                                boolean showProgress = msg.getData().getBoolean(StringDecoder.decode(-66209839771144L), false);
                                if (showProgress) {
                                    long total = msg.getData().getLong(StringDecoder.decode(-66265674345992L), 0L);
                                    long current = msg.getData().getLong(StringDecoder.decode(-66291444149768L), 0L);
                                    String progressText = msg.getData().getString(StringDecoder.decode(-66325803888136L), StringDecoder.decode(-66364458593800L));
                                    // The bundle text has each occurrence of a fixed substring
                                    // replaced before it becomes the status line. The size line
                                    // shows current and total as human-readable counts joined by a
                                    // separator.
                                    String detailText = progressText.replace(StringDecoder.decode(-66368753561096L), StringDecoder.decode(-66476127743496L));
                                    int percent = UpdateActivity.percentOf(current, total);
                                    ProgressBar upgradeProgress = (ProgressBar) activity2.findViewById(2131296805);
                                    upgradeProgress.setIndeterminate(false);
                                    upgradeProgress.setMax(100);
                                    upgradeProgress.setProgress(percent);
                                    MaterialTextView progressLabel = (MaterialTextView) activity2.findViewById(2131296804);
                                    String progressText2 = percent + StringDecoder.decode(-66480422710792L);
                                    progressLabel.setText(progressText2);
                                    MaterialTextView statusLabel = (MaterialTextView) activity2.findViewById(2131296555);
                                    statusLabel.setText(detailText);
                                    MaterialTextView sizeText = (MaterialTextView) activity2.findViewById(2131296894);
                                    String sizeMessage = BackupUtils.humanReadableCount(current) +
                                            StringDecoder.decode(-66489012645384L) + BackupUtils.humanReadableCount(total);
                                    sizeText.setText(sizeMessage);
                                    StringDecoder.decode(-66506192514568L);
                                    StringDecoder.decode(-66570617024008L);
                                    StringDecoder.decode(-66617861664264L);
                                    StringDecoder.decode(-66677991206408L);
                                    StringDecoder.decode(-66695171075592L);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    } else if (what2 != 9) {
                        return;
                    } else {
                        StringDecoder.decode(-66703761010184L);
                        StringDecoder.decode(-66768185519624L);
                        // The service branch sends code 9 when files are still pending after a
                        // download pass. This prompt is non-cancelable, its buttons pass codes 1
                        // and 2 to DialogClickListener, and a failure to show it is swallowed.
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity2);
                            String title = StringDecoder.decode(-66991523819016L);
                            builder.setTitle(title);
                            String message = StringDecoder.decode(-67068833230344L);
                            builder.setMessage(message);
                            builder.setPositiveButton(StringDecoder.decode(-67545574600200L), new DialogClickListener(this, 1));
                            builder.setNegativeButton(StringDecoder.decode(-67558459502088L), new DialogClickListener(this, 2));
                            builder.setCancelable(false);
                            builder.show();
                            return;
                        } catch (Exception e) {
                            StringDecoder.decode(-67644358848008L);
                            StringDecoder.decode(-67708783357448L);
                            return;
                        }
                    }
                } else {
                    StringDecoder.decode(-64259924618760L);
                    StringDecoder.decode(-64324349128200L);
                    int state = UpdateActivity.STATE_IDLE;
                    // Code 2 carries the final outcome, and the bar is forced to full before that
                    // outcome is read.
                    activity2.updateProgress(true, 100L, 100L);
                    ((MaterialTextView) activity2.findViewById(2131296992)).setText(StringDecoder.decode(-64466083048968L));
                    if (msg.getData().getBoolean(StringDecoder.decode(-64526212591112L), false)) {
                        String apkPath = msg.getData().getString(StringDecoder.decode(-64556277362184L), StringDecoder.decode(-64594932067848L));
                        // On success, a non-empty APK path starts installation, while an empty one
                        // returns to the splash screen and closes this one.
                        if (!apkPath.isEmpty()) {
                            activity2.installApk(new File(apkPath));
                            return;
                        }
                        Intent splashIntent = new Intent(activity2, SplashActivity.class);
                        activity2.startActivity(splashIntent);
                        activity2.finish();
                        return;
                    }
                    StringDecoder.decode(-64599227035144L);
                    StringDecoder.decode(-64663651544584L);
                    String errorMessage = msg.getData().getString(StringDecoder.decode(-64788205596168L), StringDecoder.decode(-64818270367240L));
                    String errorDetail = msg.getData().getString(StringDecoder.decode(-64822565334536L), StringDecoder.decode(-64856925072904L));
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity2);
                    String title = StringDecoder.decode(-64861220040200L);
                    builder.setTitle(title);
                    // An empty error message is replaced by default text. The positive button only
                    // closes the dialog and the negative one passes code 0 to DialogClickListener.
                    // Unlike the other dialogs here, this one stays cancelable.
                    if (errorMessage.isEmpty()) {
                        errorMessage = StringDecoder.decode(-64960004288008L);
                    }
                    builder.setMessage(errorMessage);
                    builder.setPositiveButton(StringDecoder.decode(-65230587227656L), null);
                    builder.setNegativeButton(StringDecoder.decode(-65243472129544L), new DialogClickListener(this, 0));
                    // The retry button appears only when the detail starts with a fixed prefix,
                    // and RetryDialogListener receives the full detail string.
                    if (errorDetail.startsWith(StringDecoder.decode(-65329371475464L))) {
                        builder.setNeutralButton(StringDecoder.decode(-65368026181128L), new RetryDialogListener(this, errorDetail));
                    }
                    builder.show();
                    return;
                }
            case 4:
                UpdateService service2 = (UpdateService) target;
                // Every message, whatever its code, replaces the reply channel with its replyTo.
                // Replies therefore go to the latest sender, and a message without replyTo stops
                // all replies until another sender sets one.
                service2.clientMessenger = msg.replyTo;
                int what3 = msg.what;
                // Codes 0, 7 and 8 all start the update, and codes not handled below are ignored.
                if (what3 == 0) {
                    service2.startUpdate();
                    return;
                } else if (what3 == 1) {
                    StringDecoder.decode(-78356007284232L);
                    StringDecoder.decode(-78416136826376L);
                    // With nothing pending, code 1 is answered at once with code 1 and a true
                    // flag, and no download starts.
                    if (service2.pendingFiles.isEmpty()) {
                        StringDecoder.decode(-77183481212424L);
                        StringDecoder.decode(-77243610754568L);
                        Message out = Message.obtain(service2.handler, 1);
                        out.getData().putBoolean(StringDecoder.decode(-77312330231304L), true);
                        out.replyTo = service2.localMessenger;
                        Messenger messenger = service2.clientMessenger;
                        if (messenger != null) {
                            try {
                                messenger.send(out);
                                return;
                            } catch (RemoteException ignored) {
                                return;
                            }
                        }
                        return;
                    }
                    service2.setState(ServiceState.DOWNLOADING_FILES);
                    // A stopped service returns before the list is touched, so pending files stay
                    // queued.
                    if (service2.stopped) {
                        return;
                    }
                    // The list is copied and cleared so that afterwards it holds only what
                    // downloadAll returns, or the full copy again if the pass fails.
                    ArrayList copy = new ArrayList<>(service2.pendingFiles);
                    service2.pendingFiles.clear();
                    service2.downloadTask = new DownloadComponent(1);
                    try {
                        try {
                            File externalFilesDir = service2.getExternalFilesDir(null);
                            if (externalFilesDir == null) {
                                throw new IOException(StringDecoder.decode(-77342395002376L));
                            }
                            // downloadAll runs synchronously on this handler's thread. A missing
                            // external files directory becomes an IOException so it takes the same
                            // restore path as a download failure.
                            service2.pendingFiles.addAll(service2.downloadTask.downloadAll(externalFilesDir, copy, new ExportListener(8, service2)));
                        } catch (Exception e) {
                            CrashLogger.writeLogEntry(StringDecoder.decode(-77514193694216L), StringDecoder.decode(-77552848399880L), e);
                            // Put the unfinished files back so they can be retried.
                            service2.pendingFiles.clear();
                            service2.pendingFiles.addAll(copy);
                        }
                    } catch (Throwable th) {
                        // Reached only for a throwable that escapes the inner catch, which is
                        // rethrown after cleanup. Together with the lines after the try, this
                        // cancels and clears downloadTask on every exit.
                        if (service2.downloadTask != null) {
                            service2.downloadTask.cancelAll();
                        }
                        service2.downloadTask = null;
                        throw th;
                    }
                    if (service2.downloadTask != null) {
                        service2.downloadTask.cancelAll();
                    }
                    service2.downloadTask = null;
                    // A stop during the download skips both the code-9 prompt and the game-file
                    // check.
                    if (service2.stopped) {
                        return;
                    }
                    // Files still pending send code 9, which the update screen shows as a prompt.
                    if (!service2.pendingFiles.isEmpty()) {
                        Message out = Message.obtain(service2.handler, 9);
                        out.replyTo = service2.localMessenger;
                        Messenger messenger = service2.clientMessenger;
                        if (messenger != null) {
                            try {
                                messenger.send(out);
                                return;
                            } catch (RemoteException ignored) {
                                return;
                            }
                        }
                        return;
                    }
                    UpdateManifest manifest = service2.updateInfo;
                    // The APK comes first when theme or requestCode exceeds 81, because the
                    // game-file check refuses such a manifest. For example, theme 81 with
                    // requestCode 82 downloads the APK, and 81 with 81 runs the check.
                    if (manifest != null && (81 < manifest.theme || 81 < manifest.requestCode)) {
                        service2.downloadUpdate();
                        return;
                    }
                    try {
                        LauncherUtils.checkGameFiles(service2, manifest);
                    } catch (Exception e) {
                        // A failed game-file check reports failure with false, a passed one
                        // success without an APK.
                        CrashLogger.writeLogEntry(StringDecoder.decode(-77681697418760L), StringDecoder.decode(-77720352124424L), e);
                        service2.notifyFailure(false, null);
                        return;
                    }
                    service2.notifyFailure(true, null);
                    return;
                } else if (what3 == 2) {
                    UpdateManifest manifest = service2.updateInfo;
                    // Mirrors the check in code 1: a null manifest, or theme and requestCode both
                    // at most 81, calls notifyFailure(true, null) directly. Theme 90 with
                    // requestCode 10 still downloads the APK.
                    if (manifest == null || (81 >= manifest.theme && 81 >= manifest.requestCode)) {
                        service2.notifyFailure(true, null);
                        return;
                    } else {
                        service2.downloadUpdate();
                        return;
                    }
                } else if (what3 == 4) {
                    // Codes 4 and 5 reply with the name of the service's state or status under a
                    // fixed key; the splash and update screens handle these same codes.
                    Message out = Message.obtain(service2.handler, 4);
                    out.getData().putString(StringDecoder.decode(-72888513916424L), ((UpdateService) target).state.name());
                    UpdateService svc = (UpdateService) target;
                    out.replyTo = svc.localMessenger;
                    Messenger messenger = svc.clientMessenger;
                    if (messenger != null) {
                        try {
                            messenger.send(out);
                            return;
                        } catch (RemoteException ignored) {
                            return;
                        }
                    }
                    return;
                } else if (what3 == 5) {
                    Message out = Message.obtain(service2.handler, 5);
                    out.getData().putString(StringDecoder.decode(-72918578687496L), ((UpdateService) target).status.name());
                    UpdateService svc = (UpdateService) target;
                    out.replyTo = svc.localMessenger;
                    Messenger messenger = svc.clientMessenger;
                    if (messenger != null) {
                        try {
                            messenger.send(out);
                            return;
                        } catch (RemoteException ignored) {
                            return;
                        }
                    }
                    return;
                } else if (what3 != 7) {
                    if (what3 != 8) {
                        return;
                    }
                    service2.startUpdate();
                    return;
                } else {
                    StringDecoder.decode(-72948643458568L);
                    StringDecoder.decode(-73008773000712L);
                    ((UpdateService) target).startUpdate();
                    return;
                }
            default:
                int code = msg.what;
                // Codes -1, -2 and -3 are DialogInterface's positive, negative and neutral button
                // ids. For them, msg.obj is the click listener, called with the dialog held weakly
                // in target, which is null once the dialog has been collected. Code 1 dismisses
                // the dialog carried in msg.obj, and any other code is ignored.
                if (code != -3 && code != -2 && code != -1) {
                    if (code == 1) {
                        ((DialogInterface) msg.obj).dismiss();
                    }
                    return;
                }
                ((DialogInterface.OnClickListener) msg.obj).onClick((DialogInterface) ((WeakReference) target).get(), msg.what);
                return;
        }
    }

    // Dialog button handler; target is set to a WeakReference to the dialog.
    public UpdateHandler() {
        // Binds to the calling thread's looper, so the creating thread must have one.
        super();
        this.kind = 5;
    }

    public UpdateHandler(UpdateTask fieldValue) {
        // Kinds 0 to 3 always use the main looper, since branches 2 and 3 build dialogs and update
        // views.
        super(Looper.getMainLooper());
        this.kind = 0;
        this.target = fieldValue;
    }

    public UpdateHandler(SessionHolder fieldValue) {
        super(Looper.getMainLooper());
        this.kind = 1;
        this.target = fieldValue;
    }

    public UpdateHandler(UpdateActivity fieldValue) {
        super(Looper.getMainLooper());
        this.kind = 3;
        this.target = fieldValue;
    }

    public UpdateHandler(SplashActivity fieldValue) {
        super(Looper.getMainLooper());
        this.kind = 2;
        this.target = fieldValue;
    }

    public UpdateHandler(UpdateService fieldValue, Looper looper) {
        // Only the service kind takes its looper from the caller, and the blocking file download
        // for code 1 runs on it.
        super(looper);
        this.kind = 4;
        this.target = fieldValue;
    }
}
