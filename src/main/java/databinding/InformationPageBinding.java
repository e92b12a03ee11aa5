/*
 * Holds the views of one information page, each passed in once through the constructor and kept in
 * a final field. Because no field can be reassigned, a binding stays tied to the view tree it was
 * built from, and a page with a new view tree needs a new binding.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * View binding of the information_page layout. InformationPageFragment looks the views up and
 * hands them in, in the order of their ids.
 */
public final class InformationPageBinding {
    public final View root;
    public final TextView versionLabel;
    public final TextView statusText;
    public final TextView accountText;
    public final LinearLayout optionRow0;
    public final TextView characterName;
    public final LinearLayout optionRow6;
    public final LinearLayout optionRow4;
    public final TextView optionRow4Label;
    public final TextView optionRow1Label;
    /**
     * Unlike the other option rows, which are LinearLayouts, this one is a FrameLayout. Code that
     * handles all the rows alike must treat them as plain Views.
     */
    public final FrameLayout optionRow1;
    public final TextView loadingText;
    public final TextView serverStatus;
    public final TextView versionText;
    /**
     * This row is a TextView, not a container, so it cannot hold child views the way the
     * LinearLayout rows can.
     */
    public final TextView optionRow3;
    public final LinearLayout infoRow;
    public final TextView infoLabel;
    public final TextView infoValue;
    public final LinearLayout optionRow2;
    public final TextView serverText;
    public final LinearLayout optionRow5;

    /**
     * The arguments are taken by position, and many of them share a type. Swapping two TextViews
     * or two LinearLayouts still compiles but binds the wrong views, so the caller's order must
     * stay in step with this parameter list.
     */
    public InformationPageBinding(View root, TextView versionLabel, TextView statusText, TextView accountText,
                                  LinearLayout optionRow0, TextView characterName, LinearLayout optionRow6,
                                  LinearLayout optionRow4, TextView optionRow4Label, TextView optionRow1Label,
                                  FrameLayout optionRow1, TextView loadingText, TextView serverStatus,
                                  TextView versionText, TextView optionRow3, LinearLayout infoRow,
                                  TextView infoLabel, TextView infoValue, LinearLayout optionRow2,
                                  TextView serverText, LinearLayout optionRow5) {
        this.root = root;
        this.versionLabel = versionLabel;
        this.statusText = statusText;
        this.accountText = accountText;
        this.optionRow0 = optionRow0;
        this.characterName = characterName;
        this.optionRow6 = optionRow6;
        this.optionRow4 = optionRow4;
        this.optionRow4Label = optionRow4Label;
        this.optionRow1Label = optionRow1Label;
        this.optionRow1 = optionRow1;
        this.loadingText = loadingText;
        this.serverStatus = serverStatus;
        this.versionText = versionText;
        this.optionRow3 = optionRow3;
        this.infoRow = infoRow;
        this.infoLabel = infoLabel;
        this.infoValue = infoValue;
        this.optionRow2 = optionRow2;
        this.serverText = serverText;
        this.optionRow5 = optionRow5;
    }
}
