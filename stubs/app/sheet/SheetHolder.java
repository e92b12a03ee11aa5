package app.sheet;

import android.view.View;

import androidx.customview.widget.ViewDragHelper;

/**
 * Stand-in for Material's side-sheet state-settling tracker (a private class of SideSheetBehavior,
 * so the merged app.socialsdk.dispatch.DeferredTask kind 3 can't reach it): it holds the sheet's
 * behavior, view and drag helper and the state to settle to; settle(state) posts kind 3 on the
 * view's next animation frame, once while one is pending.
 */
public class SheetHolder {
    public final Object sideSheet;
    public final View view;
    public final ViewDragHelper dragHelper;
    public int targetState;
    public boolean pending;

    public SheetHolder(Object sideSheet, View view, ViewDragHelper dragHelper) {
        this.sideSheet = sideSheet;
        this.view = view;
        this.dragHelper = dragHelper;
    }

    public void settle(int state) {
        targetState = state;
        if (!pending) {
            view.postOnAnimation(new app.socialsdk.dispatch.DeferredTask(3, this));
            pending = true;
        }
    }
}
