/*
 * Writes a checkbox change into the fragment's SharedPreferences, then writes the settings backup
 * and calls refreshToggles to redraw all three checkboxes. Every mode does nothing while the
 * fragment's updating flag is set. That guard keeps refreshToggles' own setChecked calls from
 * writing back.
 */
package launcher.ui.actions;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import app.backup.BackupUtils;

import app.strings.StringDecoder;

/**
 * mode 0, 1 and 2 match the three checkboxes wired in ToggleSettingsFragment.onCreateView.
 */
public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final ToggleSettingsFragment fragment;

    public SettingsToggleListener(ToggleSettingsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (mode) {
            case 0: {
                ToggleSettingsFragment frag = fragment;
                if (!frag.updating) {
                    frag.prefs.edit().putBoolean(StringDecoder.decode(-61403771366920L), isChecked).apply();
                    BackupUtils.writeSettingsBackup(frag.requireContext());
                    frag.refreshToggles();
                }
                break;
            }
            case 1: {
                ToggleSettingsFragment frag = fragment;
                if (!frag.updating) {
                    SharedPreferences.Editor editor = frag.prefs.edit().putBoolean(
                            StringDecoder.decode(-61257742478856L),
                            isChecked);
                    // Turning this option on also sets a second boolean to false in the same edit,
                    // so both changes land in one apply; turning it off leaves that second key as
                    // it was.
                    if (isChecked) {
                        editor.putBoolean(StringDecoder.decode(-61339346857480L), false);
                    }
                    editor.apply();
                    BackupUtils.writeSettingsBackup(frag.requireContext());
                    frag.refreshToggles();
                }
                break;
            }
            default: {
                ToggleSettingsFragment frag = fragment;
                if (!frag.updating) {
                    SharedPreferences.Editor editor = frag.prefs.edit().putBoolean(
                            StringDecoder.decode(-61111713590792L),
                            isChecked);
                    if (isChecked) {
                        editor.putBoolean(StringDecoder.decode(-61176138100232L), false);
                    }
                    editor.apply();
                    BackupUtils.writeSettingsBackup(frag.requireContext());
                    // refreshToggles reads each checkbox's state back from its own source, so a
                    // box whose value comes from DeviceMemory may show something other than the
                    // value just clicked.
                    frag.refreshToggles();
                }
                break;
            }
        }
    }
}
