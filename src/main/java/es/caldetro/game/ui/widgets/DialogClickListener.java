/*
 * Adapts the DialogAdapter item click and double-click callbacks into calls on the Dialog static
 * handlers for the stored dialog.
 */
package es.caldetro.game.ui.widgets;

import es.caldetro.game.ui.widgets.adapter.DialogAdapter;

public final class DialogClickListener implements DialogAdapter.OnClickListener, DialogAdapter.OnDoubleClickListener {
    public final Dialog dialog;

    public DialogClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(int position, String item) {
        Dialog.onItemClick(dialog, position, item);
    }

    @Override
    public void onDoubleClick() {
        // The double-click carries no position or item, so the handler receives only the dialog.
        Dialog.onItemDoubleClick(dialog);
    }
}
