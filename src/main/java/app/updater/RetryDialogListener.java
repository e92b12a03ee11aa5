/*
 * A click takes the update screen from the handler's target and starts an ACTION_VIEW intent for
 * the stored address, so any installed app that can open it handles the request.
 */
package app.updater;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.update.UpdateHandler;

import es.caldetro.launcher.UpdateActivity;

/**
 * Button of the failed-download dialog that fetches the APK from its address in the browser.
 */
public final class RetryDialogListener implements DialogInterface.OnClickListener {
    public final UpdateHandler handler;
    public final String url;

    public RetryDialogListener(UpdateHandler handler, String url) {
        this.handler = handler;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UpdateActivity activity = (UpdateActivity) handler.target;
        // When no app can handle the address, the exception is swallowed, and the click then does
        // nothing.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
