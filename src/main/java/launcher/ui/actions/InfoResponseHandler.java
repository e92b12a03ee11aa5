/*
 * Applies an account API response on the UI thread: it clears the fragment's busy flag, then
 * either stores the session from a successful reply or reacts to the error code. A reply counts as
 * a success only when its boolean flag is true and its account object is present. Everything else,
 * including an empty JSON object, takes the error path with a default code. On success the token,
 * name and expiry are published together under the AccountSession class lock, and the last-day
 * value decides between a warning toast and saveAndSync.
 */
package launcher.ui.actions;

import account.AccountApi;
import account.AccountSession;

import android.content.Context;
import android.widget.Toast;

import messages.ErrorMessages;

import es.caldetro.launcher.ui.fragment.InformationPageFragment;

import org.json.JSONObject;

import app.strings.StringDecoder;

public final class InfoResponseHandler implements Runnable {
    public final InformationPageFragment fragment;
    public final JSONObject response;
    public final String serverName;
    public final boolean isRetry;
    public final boolean isRefresh;

    public InfoResponseHandler(InformationPageFragment fragment, JSONObject response, String serverName, boolean isRetry, boolean isRefresh) {
        this.fragment = fragment;
        this.response = response;
        this.serverName = serverName;
        this.isRetry = isRetry;
        this.isRefresh = isRefresh;
    }

    @Override
    public final void run() {
        // Cleared before the binding check so a response that arrives after the view is gone still
        // releases the busy state.
        fragment.busy = false;
        if (fragment.binding == null) return;
        
        fragment.updateVersionText();
        
        if (!fragment.binding.loadingText.getText().toString().startsWith(StringDecoder.decode(-58852560793096L))) {
            fragment.binding.loadingText.setText(StringDecoder.decode(-58878330596872L));
        }
        
        if (!response.optBoolean(StringDecoder.decode(-58904100400648L), false) || response.optJSONObject(StringDecoder.decode(-58938460139016L)) == null) {
            String errorCode = response.optString(StringDecoder.decode(-59531165625864L), StringDecoder.decode(-59556935429640L));
            // This code drops the stored session, refreshes the labels and sends the user back to
            // the account screen after showing the error text.
            if (StringDecoder.decode(-59561230396936L).equals(errorCode)) {
                AccountSession.clear(fragment.requireContext());
                fragment.updateAccountLabels();
                Toast.makeText(fragment.requireContext(), ErrorMessages.describe(response), 1).show();
                fragment.openAccountScreen();
            } else {
                // Either of these two codes also overwrites the stored character preference before
                // the generic error toast.
                if (StringDecoder.decode(-59629949873672L).equals(errorCode) || StringDecoder.decode(-59715849219592L).equals(errorCode)) {
                    Context context = fragment.requireContext();
                    String character = StringDecoder.decode(-59793158630920L);
                    context.getApplicationContext().getSharedPreferences("vidarol_cuenta", 0).edit()
                            .putString("personaje", character).apply();
                    fragment.updateAccountLabels();
                }
                Toast.makeText(fragment.requireContext(), ErrorMessages.describe(response), 1).show();
            }
        } else {
            JSONObject accountObj = response.optJSONObject(StringDecoder.decode(-58959934975496L));
            String token = accountObj.optString(StringDecoder.decode(-58981409811976L));
            long exp = AccountApi.parseIsoDate(accountObj.optString(StringDecoder.decode(-59041539354120L)));
            synchronized (AccountSession.class) {
                AccountSession.token = token;
                AccountSession.name = serverName;
                AccountSession.expiresAt = exp;
            }
            // A missing field counts as 0, which with a retry or refresh falls into the warning
            // branch below; e.g. lastDay 0 with isRetry true shows the first toast and skips
            // saveAndSync.
            int lastDay = accountObj.optInt(StringDecoder.decode(-59084489027080L), 0);
            AccountSession.updateAccess(lastDay, fragment.requireContext(), serverName);
            if ((isRetry || isRefresh) && lastDay < 1) {
                Toast.makeText(fragment.requireContext(), isRetry ? StringDecoder.decode(-59131733667336L) : StringDecoder.decode(-59329302162952L), 1).show();
            } else {
                fragment.saveAndSync(serverName, isRetry, isRefresh);
            }
        }
    }
}
