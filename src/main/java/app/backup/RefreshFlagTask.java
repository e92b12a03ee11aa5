/*
 * Reads the JSON in GameState.refreshFile and returns one boolean field from it under a decoded
 * key; an unreadable file, malformed JSON or a missing key yields false.
 */
package app.backup;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import app.strings.StringDecoder;

public final class RefreshFlagTask implements Callable<Object> {
    @Override
    public final Object call() {
        try {
            return Boolean.valueOf(new JSONObject(BackupUtils.readFile(GameState.refreshFile)).getBoolean(StringDecoder.decode(-95153624378888L)));
        } catch (IOException | JSONException e) {
            return Boolean.FALSE;
        }
    }
}
