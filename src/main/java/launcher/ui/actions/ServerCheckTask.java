/*
 * Sends the user, password and device id to the account API, then posts an InfoResponseHandler
 * with a JSON reply to the fragment's activity on the UI thread. Failures are turned into replies
 * that the handler reads as errors, so the handler alone decides what the user sees.
 */
package launcher.ui.actions;

import android.content.Context;

import account.AccountApi;
import account.AccountException;

import es.caldetro.launcher.ui.fragment.InformationPageFragment;

import org.json.JSONObject;

import app.strings.StringDecoder;

public final class ServerCheckTask implements Runnable {
    public final InformationPageFragment fragment;
    public final String user;
    public final String password;
    public final Context context;
    public final boolean notify;
    public final boolean retry;

    public ServerCheckTask(InformationPageFragment fragment, String user, String password, Context context, boolean notify, boolean retry) {
        this.fragment = fragment;
        this.user = user;
        this.password = password;
        this.context = context;
        this.notify = notify;
        this.retry = retry;
    }

    @Override
    public final void run() {
        JSONObject response;
        try {
            JSONObject body = new JSONObject();
            body.put(StringDecoder.decode(-58667877199368L), this.user);
            body.put(StringDecoder.decode(-58693647003144L), this.password);
            body.put(StringDecoder.decode(-58736596676104L), AccountApi.deviceId(this.context));
            response = AccountApi.requestApi(StringDecoder.decode(-58766661447176L), body);
        } catch (AccountException e) {
            response = new JSONObject();
            try {
                response.put(StringDecoder.decode(-58792431250952L), false);
                response.put(StringDecoder.decode(-58826790989320L), e.errorCode);
            } catch (Exception ignored) {}
        } catch (Exception e) {
            // Any other failure yields an empty object, which the handler treats as a failure with
            // its default error code.
            response = new JSONObject();
        }

        // Posting is skipped once getActivity() returns null.
        if (this.fragment.getActivity() != null) {
            // By position, notify fills the handler's isRetry slot and retry fills its isRefresh
            // slot.
            this.fragment.requireActivity().runOnUiThread(new InfoResponseHandler(this.fragment, response, this.password, this.notify, this.retry));
        }
    }
}
