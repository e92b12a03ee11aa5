/*
 * Dispatches a view click to one of four Keyboard static handlers chosen by the constructor's
 * action code, passing the stored keyboard and the clicked view.
 */
package es.caldetro.game.ui.widgets;

public final class KeyboardClickListener implements android.view.View.OnClickListener {
    /**
     * 0, 1 and 2 pick the first three handlers; any other value, such as 3 or -1, picks the
     * fourth.
     */
    public final int action;
    public final Keyboard keyboard;

    public KeyboardClickListener(Keyboard keyboard, int action) {
        this.action = action;
        this.keyboard = keyboard;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (action) {
            case 0: {
                Keyboard.onFirstButtonClick(keyboard, view);
                break;
            }
            case 1: {
                Keyboard.onSecondButtonClick(keyboard, view);
                break;
            }
            case 2: {
                Keyboard.onThirdButtonClick(keyboard, view);
                break;
            }
            default: {
                Keyboard.onFourthButtonClick(keyboard, view);
                break;
            }
        }
    }
}
