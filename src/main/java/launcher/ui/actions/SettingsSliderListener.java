/*
 * Saves a setting when a button in a MaterialButtonToggleGroup becomes checked; mode selects the
 * setting. Modes 0 to 2 find the checked button id's position in a four-entry id array of
 * SettingsPageFragment. They save the value at that position from renderScales, FPS_VALUES or
 * FONT_SIZES. Any other mode saves a boolean by comparing against one button id. Every mode
 * ignores uncheck events and events while the fragment's updatingUi flag is set, so only a user's
 * pick reaches savePreference.
 */
package launcher.ui.actions;

import app.backup.BackupUtils;
import app.backup.LauncherUtils;

import com.google.android.material.button.MaterialButtonToggleGroup;

import es.caldetro.launcher.ui.fragment.SettingsPageFragment;

import app.strings.StringDecoder;

public final class SettingsSliderListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final int mode;
    public final SettingsPageFragment fragment;

    public SettingsSliderListener(SettingsPageFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int value, boolean checked) {
        int index;
        SettingsPageFragment frag;
        String key;

        switch (this.mode) {
            case 0: {
                frag = fragment;
                // The group reports both the button losing the check and the one gaining it; only
                // the gaining one is saved.
                if (!checked) {
                    return;
                }
                if (frag.updatingUi) {
                    return;
                } else {
                    key = StringDecoder.decode(-63237722402312L);
                    int[] scales = LauncherUtils.renderScales;
                    int[] scaleIds = SettingsPageFragment.MODE_BUTTON_IDS;

                    // With no match, index stays 0 and the first value is saved; e.g. the third id
                    // in MODE_BUTTON_IDS saves renderScales[2]. Both arrays need at least four
                    // entries.
                    index = 0;
                    for (int i = 0; i < 4; i++) {
                        if (scaleIds[i] == value) {
                            index = i;
                            break;
                        }
                    }
                    frag.savePreference(scales[index], key);
                }
                break;
            }

            case 1: {
                frag = fragment;
                if (!checked) {
                    return;
                }
                if (frag.updatingUi) {
                    return;
                } else {
                    key = StringDecoder.decode(-63194772729352L);
                    int[] fpsValues = SettingsPageFragment.FPS_VALUES;
                    int[] fpsIds = SettingsPageFragment.FPS_BUTTON_IDS;

                    index = 0;
                    for (int i = 0; i < 4; i++) {
                        if (fpsIds[i] == value) {
                            index = i;
                            break;
                        }
                    }
                    frag.savePreference(fpsValues[index], key);
                }
                break;
            }

            case 2: {
                frag = fragment;
                if (!checked) {
                    return;
                }
                if (frag.updatingUi) {
                    return;
                } else {
                    key = StringDecoder.decode(-63151823056392L);
                    float[] fontScales = BackupUtils.FONT_SIZES;
                    int[] fontIds = SettingsPageFragment.SCALE_BUTTON_IDS;

                    index = 0;
                    for (int i = 0; i < 4; i++) {
                        if (fontIds[i] == value) {
                            index = i;
                            break;
                        }
                    }
                    frag.savePreference(fontScales[index], key);
                }
                break;
            }

            default: {
                frag = fragment;
                if (!checked) {
                    return;
                }
                if (frag.updatingUi) {
                    return;
                } else {
                    key = StringDecoder.decode(-63095988481544L);
                    // True only when the checked button has this id; any other button in the group
                    // saves false.
                    boolean stretchEnabled = (value == 2131297006);
                    frag.savePreference(stretchEnabled, key);
                }
                break;
            }
        }
    }
}
