/*
 * Adapts a Runnable to a text watcher that runs it after each edit; the two earlier callbacks do
 * nothing.
 */
package account;

import android.text.Editable;
import android.text.TextWatcher;

public final class RunnableTextWatcher implements TextWatcher {
    public final int kind;
    public final Runnable target;

    /**
     * The constructor does not check the target's type, so a mismatch only shows when the text
     * changes.
     */
    public RunnableTextWatcher(Runnable target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The kind fixes the expected runtime type of target: kind 1 needs an AccountRunnable, and
        // kind 0 or any other value needs a ButtonStateUpdater. A target of another type throws
        // ClassCastException on the first edit.
        switch (kind) {
            case 0:
                ((ButtonStateUpdater) target).run();
                break;
            case 1:
                ((AccountRunnable) target).run();
                break;
            default:
                ((ButtonStateUpdater) target).run();
                break;
        }
    }

    private void onBeforeTextChange(int start, int count, int after, CharSequence text) {
    }

    private void onTextChange(int start, int before, int count, CharSequence text) {
    }

    private void onAfterTextChange(int start, int before, int count, CharSequence text) {
    }

    private void onTextChangeDone(int start, int before, int count, CharSequence text) {
    }

    private void onTextChangeCommit(int start, int before, int count, CharSequence text) {
    }

    private void onTextChangeReset(int start, int before, int count, CharSequence text) {
    }
}
