/*
 * Watches the username field, cleaning each edit and scheduling a debounced availability check.
 * Every edit lowercases the text and drops characters outside a-z, 0-9 and dot. It also increments
 * the activity's pageIndex as a version, sets the status tag to false and runs onChecked. If the
 * cleaned name matches USERNAME_PATTERN, it posts an AvailabilityCheck with that version after 450
 * ms.
 */
package account;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import es.caldetro.launcher.cuenta.CuentaActivity;

import java.util.regex.Pattern;

import org.json.JSONObject;

// Reglas del usuario: solo minusculas, digitos y punto, y al menos una letra.
public final class UsernameWatcher implements TextWatcher {
    /**
     * Set around the programmatic setText so that the nested afterTextChanged call it triggers is
     * skipped.
     */
    public boolean updating;
    public final CuentaActivity activity;
    public final EditText field;
    public final TextView statusView;
    public final Runnable onChecked;
    public final JSONObject extras;
    public final String endpoint;

    public UsernameWatcher(CuentaActivity activity, EditText field,
                    TextView statusView, Runnable onChecked,
                    JSONObject extras, String endpoint) {
        this.activity = activity;
        this.field = field;
        this.statusView = statusView;
        this.onChecked = onChecked;
        this.extras = extras;
        this.endpoint = endpoint;
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        UsernameWatcher watcher = this;
        if (!watcher.updating) {
            String text = editable.toString();
            Pattern pattern = CuentaActivity.USERNAME_PATTERN;
            // Example: "Mateo_77!" lowercases to "mateo_77!" and is cleaned to "mateo77".
            String replaced = text.toLowerCase().replaceAll("[^a-z0-9.]", "");
            // The field is rewritten only when cleaning changed the text, and the cursor is then
            // placed at the end of the cleaned text.
            if (!replaced.equals(editable.toString())) {
                watcher.updating = true;
                EditText editText = watcher.field;
                editText.setText(replaced);
                editText.setSelection(replaced.length());
                watcher.updating = false;
            }
            CuentaActivity activity = watcher.activity;
            int i = activity.pageIndex + 1;
            // pageIndex is bumped on every edit, even one that leaves the name empty or invalid,
            // so any pending check or reply from an older version is ignored.
            activity.pageIndex = i;
            Boolean bool = Boolean.FALSE;
            TextView textView = watcher.statusView;
            // The tag is reset before validation, so the status no longer reports an available
            // name until a fresh reply arrives.
            textView.setTag(bool);
            watcher.onChecked.run();
            if (replaced.isEmpty()) {
                // Empty input shows the hint in the same color as "Comprobando…", not the color
                // used for a pattern error.
                textView.setTextColor(activity.color(2131034990));
                textView.setText("De 3 a 20: letras minúsculas, números y puntos. Ejemplo: mateo777");
                return;
            }
            if (!CuentaActivity.USERNAME_PATTERN.matcher(replaced).matches()) {
                textView.setTextColor(activity.color(2131034996));
                textView.setText("Solo letras minúsculas, números y puntos, con al menos una letra (3 a 20).");
                return;
            }
            textView.setTextColor(activity.color(2131034990));
            textView.setText("Comprobando…");
            // Each keystroke posts a new check, and earlier checks find a changed pageIndex and
            // exit, so only the last edit in a burst queries the server.
            activity.mainHandler.postDelayed(new AvailabilityCheck(watcher, i, replaced, watcher.extras, watcher.endpoint, textView, watcher.onChecked), 450L);
        }
    }
}
