/*
 * Adapts a Runnable to a click listener, running it once per click. Both switch branches run the
 * action, so kind does not change behaviour.
 */
package account;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                action.run();
                break;
            default:
                action.run();
                break;
        }
    }
}
