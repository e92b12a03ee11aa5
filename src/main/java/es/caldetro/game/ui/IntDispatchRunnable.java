/*
 * Carries an int and a target object so one of two calls can be posted as a Runnable. Action 0
 * hides a text-input bridge entry, and any other action sets a wanted level on a UI.
 */
package es.caldetro.game.ui;

public final class IntDispatchRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final int level;

    public IntDispatchRunnable(int level, int action, Object target) {
        this.action = action;
        this.target = target;
        this.level = level;
    }

    @Override
    public final void run() {
        // The target is cast according to the action, so it must be an RmlUiTextInputBridge for
        // action 0 and a UI for every other value.
        switch (this.action) {
            case 0:
                RmlUiTextInputBridge.dispatchHide((RmlUiTextInputBridge) this.target, this.level);
                break;
            default:
                UI.dispatchWantedLevel((UI) this.target, this.level);
                break;
        }
    }
}
