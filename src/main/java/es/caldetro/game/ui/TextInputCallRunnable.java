/*
 * Captures the full argument set of a text-input show or update call so that the call can be
 * replayed later as a Runnable on another thread. The eleven values are stored unchanged when the
 * runnable is built. When it runs, both branches pass them in the same order, and only the bridge
 * method they call differs.
 */
package es.caldetro.game.ui;

public final class TextInputCallRunnable implements Runnable {
    public final int action;
    public final RmlUiTextInputBridge bridge;
    public final int intArg0;
    public final int intArg1;
    public final int intArg2;
    public final int intArg3;
    public final int intArg4;
    public final int intArg5;
    public final float floatArg0;
    public final float floatArg1;
    public final float floatArg2;
    public final String stringArg0;
    public final String stringArg1;

    /**
     * The constructor takes the bridge first and the action last, which is not the field order.
     * Callers must match this parameter order, because swapping same-typed ints or floats would
     * compile but would move values into the wrong slots.
     */
    public TextInputCallRunnable(RmlUiTextInputBridge bridge, int intArg0, int intArg1, int intArg2, int intArg3, int intArg4, int intArg5, float floatArg0, float floatArg1, float floatArg2, String stringArg0, String stringArg1, int action) {
        this.action = action;
        this.bridge = bridge;
        this.intArg0 = intArg0;
        this.intArg1 = intArg1;
        this.intArg2 = intArg2;
        this.intArg3 = intArg3;
        this.intArg4 = intArg4;
        this.intArg5 = intArg5;
        this.floatArg0 = floatArg0;
        this.floatArg1 = floatArg1;
        this.floatArg2 = floatArg2;
        this.stringArg0 = stringArg0;
        this.stringArg1 = stringArg1;
    }

    @Override
    public final void run() {
        // Action 0 forwards to dispatchUpdate, and every other value, not only 1, forwards to
        // dispatchShow.
        switch (this.action) {
            case 0:
                RmlUiTextInputBridge bridge = this.bridge;
                float f1 = this.floatArg1;
                float f2 = this.floatArg2;
                RmlUiTextInputBridge.dispatchUpdate(bridge, this.intArg0, this.intArg1, this.intArg2, this.intArg3, this.intArg4, this.intArg5, this.floatArg0, f1, f2, this.stringArg0, this.stringArg1);
                break;
            default:
                bridge = this.bridge;
                f1 = this.floatArg1;
                f2 = this.floatArg2;
                RmlUiTextInputBridge.dispatchShow(bridge, this.intArg0, this.intArg1, this.intArg2, this.intArg3, this.intArg4, this.intArg5, this.floatArg0, f1, f2, this.stringArg0, this.stringArg1);
                break;
        }
    }
}
