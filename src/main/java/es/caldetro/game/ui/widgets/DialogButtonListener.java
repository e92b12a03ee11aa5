/*
 * Forwards a view click to one of three Dialog static handlers, picked by the action code given at
 * construction, passing the stored dialog and the view.
 */
package es.caldetro.game.ui.widgets;

public final class DialogButtonListener implements android.view.View.OnClickListener {
    public final int action;
    public final Dialog dialog;

    public DialogButtonListener(Dialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(android.view.View view) {
        // 0 and 1 go to the first and second handlers; every other value goes to the third.
        switch (action) {
            case 0: {
                Dialog.onFirstButtonClick(dialog, view);
                break;
            }
            case 1: {
                Dialog.onSecondButtonClick(dialog, view);
                break;
            }
            default: {
                Dialog.onThirdButtonClick(dialog, view);
                break;
            }
        }
    }
}
