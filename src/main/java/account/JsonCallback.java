/*
 * Receives one parsed JSON reply, whether it reports success or failure.
 */
package account;

import org.json.JSONObject;

public interface JsonCallback {
    void onResponse(JSONObject response);
}
