/*
 * Maps a view click to one of five EditObject static handlers according to the action code set in
 * the constructor, handing over the stored editObject and the clicked view.
 */
package es.caldetro.game.ui.widgets;

public final class EditObjectClickListener implements android.view.View.OnClickListener {
    /**
     * Codes 0 to 3 select the first to fourth handlers; any other value selects the fifth.
     */
    public final int action;
    public final EditObject editObject;

    public EditObjectClickListener(EditObject editObject, int action) {
        this.action = action;
        this.editObject = editObject;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Example: action 2 calls onThirdButtonClick, and action 7 lands in the default branch.
        switch (action) {
            case 0: {
                EditObject.onFirstButtonClick(editObject, view);
                break;
            }
            case 1: {
                EditObject.onSecondButtonClick(editObject, view);
                break;
            }
            case 2: {
                EditObject.onThirdButtonClick(editObject, view);
                break;
            }
            case 3: {
                EditObject.onFourthButtonClick(editObject, view);
                break;
            }
            default: {
                EditObject.onFifthButtonClick(editObject, view);
                break;
            }
        }
    }
}
