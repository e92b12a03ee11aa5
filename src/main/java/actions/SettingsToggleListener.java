package actions;

import android.widget.CompoundButton;

import es.caldetro.launcher.ui.fragment.SettingsPageFragment;

/**
 * Saves a settings switch under its key, except while the page itself restores the switches.
 */
public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsPageFragment fragment;
    public final String key;

    public SettingsToggleListener(SettingsPageFragment fragment, String key) {
        this.fragment = fragment;
        this.key = key;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (!fragment.updatingUi) {
            fragment.savePreference(isChecked, key);
        }
    }
}
