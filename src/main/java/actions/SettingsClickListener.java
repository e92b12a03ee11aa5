package actions;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.crash.DialogActionListener;

import es.caldetro.launcher.ui.fragment.SettingsPageFragment;

/**
 * Buttons of the settings page: 0 applies (every change is already saved) and returns to the
 * information page, 1 leaves the launcher, 2 and 3 step the count down and up, 4 and 5 return to
 * the information page with one of its two requests (the account check for the plain or the 7790
 * server), 6 asks before resetting the settings to their defaults.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsPageFragment fragment;
    public final int kind;

    public SettingsClickListener(SettingsPageFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        SettingsPageFragment fragment = this.fragment;
        switch (kind) {
            case 0:
                fragment.openInformationPage(false, false);
                break;
            case 1:
                fragment.requireActivity().finishAffinity();
                break;
            case 2:
                fragment.adjustCount(-1);
                break;
            case 3:
                fragment.adjustCount(1);
                break;
            case 4:
                fragment.openInformationPage(false, true);
                break;
            case 5:
                fragment.openInformationPage(true, false);
                break;
            default: {
                // DialogActionListener's settings kind writes the defaults and restores the page.
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
                builder.setTitle("Restablecer ajustes");
                builder.setMessage("Los ajustes vuelven a sus valores iniciales.");
                builder.setPositiveButton("Restablecer", new DialogActionListener(3, fragment));
                builder.setNegativeButton("Cancelar", null);
                builder.show();
                break;
            }
        }
    }
}
