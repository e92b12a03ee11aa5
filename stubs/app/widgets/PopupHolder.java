package app.widgets;

import android.widget.AutoCompleteTextView;
import android.widget.Checkable;

/**
 * Stand-in for Material's dropdown end-icon delegate (package-private in the served library, so
 * the merged app.socialsdk.dispatch.DeferredTask kind 6 can't reach it): it keeps the end icon's
 * checked state in step with the dropdown's popup.
 */
public class PopupHolder {
    public final AutoCompleteTextView view;
    public final Checkable endIcon;
    public boolean showing;

    public PopupHolder(AutoCompleteTextView view, Checkable endIcon) {
        this.view = view;
        this.endIcon = endIcon;
    }

    public void setShowing(boolean showing) {
        endIcon.setChecked(showing);
    }
}
