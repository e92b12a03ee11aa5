/*
 * Handles a dialog button click by branching on mode, which also fixes the type that target must
 * have. Mode 0 clears the crash log through a RegistroErroresActivity's executor. Mode 1 opens the
 * system app-details settings screen for this package from a MainActivity. Mode 2 starts a repair
 * through SecurityDialogs for an InformationPageFragment's activity. Any other mode resets a
 * SettingsPageFragment's preferences to fixed defaults, writes a settings backup and refreshes the
 * fragment's UI. The which argument is ignored, so every button using this listener triggers the
 * same action.
 */
package app.crash;

import app.integrity.SecurityDialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.backup.BackupUtils;
import app.strings.StringDecoder;

import es.caldetro.launcher.MainActivity;
import es.caldetro.launcher.diagnostico.RegistroErroresActivity;
import es.caldetro.launcher.ui.fragment.InformationPageFragment;
import es.caldetro.launcher.ui.fragment.SettingsPageFragment;

public final class DialogActionListener implements DialogInterface.OnClickListener
{
    /* --- FIELDS --- */

    public final int    mode;

    /**
     * Held as Object and cast inside onClick; a target whose runtime type does not match the mode
     * throws ClassCastException at the click.
     */
    public final Object target;

    public DialogActionListener(int mode, Object target)
    {
        this.mode    = mode;
        this.target  = target;
    }

    /* --- IMPLEMENTATION OF onClickListener --- */

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (mode) {
            case 0:
                RegistroErroresActivity activity = (RegistroErroresActivity) target;
                // ErrorLogClearTask mode 1 deletes the log files and then rebuilds the report; the
                // work is handed to the activity's executor instead of running inside the click
                // callback.
                activity.executor.execute(new ErrorLogClearTask(activity, 1));
                return;

            case 1:
                MainActivity mainActivity = (MainActivity) target;
                String pkg = mainActivity.getPackageName();
                Uri uri =
                        Uri.fromParts("package", pkg, null);
                // The package-scheme URI built from this app's own package name makes the settings
                // screen open on this app's details page.
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                mainActivity.startActivity(intent);
                return;

            case 2:
                SecurityDialogs.startRepair(((InformationPageFragment) target).requireActivity());
                return;

            default:
                SettingsPageFragment fragment = (SettingsPageFragment) target;
                Context ctx2 = fragment.requireContext();
                StringDecoder.decode(-92284586225160L);
                // Every key below is written through one editor on this single private preferences
                // file, so the whole reset is applied together.
                SharedPreferences prefs =
                        ctx2.getSharedPreferences(
                                StringDecoder.decode(-92353305701896L),
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt(StringDecoder.decode(-92413435244040L), 0);
                ed.putInt(StringDecoder.decode(-92469269818888L), 0);
                ed.putBoolean(StringDecoder.decode(-92525104393736L), false);
                ed.putBoolean(StringDecoder.decode(-92585233935880L), false);
                ed.putBoolean(StringDecoder.decode(-92653953412616L), false);
                ed.putBoolean(StringDecoder.decode(-92696903085576L), true);
                ed.putBoolean(StringDecoder.decode(-92744147725832L), false);
                ed.putBoolean(StringDecoder.decode(-92799982300680L), true);
                ed.putBoolean(StringDecoder.decode(-92847226940936L), false);
                ed.putBoolean(StringDecoder.decode(-92903061515784L), false);
                ed.putBoolean(StringDecoder.decode(-92954601123336L), false);
                ed.putBoolean(StringDecoder.decode(-93010435698184L), false);
                ed.putBoolean(StringDecoder.decode(-93061975305736L), false);
                ed.putBoolean(StringDecoder.decode(-93122104847880L), false);
                ed.putBoolean(StringDecoder.decode(-93165054520840L), false);
                ed.putInt(StringDecoder.decode(-93220889095688L), 60);
                ed.putInt(StringDecoder.decode(-93263838768648L), 75);
                ed.putInt(StringDecoder.decode(-93319673343496L), 5);
                ed.putInt(StringDecoder.decode(-93375507918344L), 8);
                ed.putInt(StringDecoder.decode(-93418457591304L), 30);
                ed.putInt(StringDecoder.decode(-93461407264264L), 400);
                ed.putInt(StringDecoder.decode(-93508651904520L), 150);
                ed.putFloat(StringDecoder.decode(-93555896544776L), 26.0f);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so reads made after this line already see the defaults.
                ed.apply();
                BackupUtils.writeSettingsBackup(ctx2);
                // The fragment refresh comes only after the editor has been applied and the backup
                // call has returned.
                fragment.restoreUiState();
        }
    }
}
