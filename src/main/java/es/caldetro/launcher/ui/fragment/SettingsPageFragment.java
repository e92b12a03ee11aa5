/*
 * Builds the launcher settings screen. onCreateView inflates the layout, opens the fragment's
 * preferences file and forces a fixed set of flags back to set values. It then attaches a listener
 * to each toggle group, switch and button, and calls restoreUiState to show the stored values.
 * Options chosen by index are mapped through the parallel button-id arrays and clamped by
 * selectToggleOption. Changes go through savePreference, which applies the edit and then writes a
 * settings backup. prefs and rootView are only assigned in onCreateView, so the helpers that touch
 * widgets or preferences need it to have run first.
 */
package es.caldetro.launcher.ui.fragment;

import app.strings.StringDecoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import launcher.ui.actions.SettingsSliderListener;
import actions.SettingsClickListener;
import actions.SettingsToggleListener;

import com.google.android.material.button.MaterialButtonToggleGroup;

import app.backup.LauncherUtils;
import app.backup.BackupUtils;

import es.caldetro.launcher.MainActivity;
import es.caldetro.launcher.R;

/**
 * Settings screen backed by the SharedPreferences file opened in onCreateView. Every user change goes through
 * savePreference, which also rewrites the settings backup.
 */
public class SettingsPageFragment extends Fragment {

    /**
     * Parallel to FPS_BUTTON_IDS: entry i of one matches entry i of the other, so a stored rate of
     * 120 selects btn_fps_120 at index 2.
     */
    public static final int[] FPS_VALUES = {60, 90, 120, 144};
    public static final int[] FPS_BUTTON_IDS = {
            R.id.btn_fps_60,
            R.id.btn_fps_90,
            R.id.btn_fps_120,
            R.id.btn_fps_144
    };
    /**
     * Ordered to match the first four entries of LauncherUtils.renderScales, which restoreUiState
     * compares by position.
     */
    public static final int[] MODE_BUTTON_IDS = {
            R.id.btn_quality_efficiency,
            R.id.btn_quality_balanced,
            R.id.btn_quality_quality,
            R.id.btn_quality_extreme
    };
    /**
     * restoreUiState picks one of these by the matching index in BackupUtils.FONT_SIZES, and uses
     * index 1 when no size matches.
     */
    public static final int[] SCALE_BUTTON_IDS = {
            R.id.btn_font_small,
            R.id.btn_font_medium,
            R.id.btn_font_large,
            R.id.btn_font_huge
    };
    public SharedPreferences prefs;
    public View rootView;
    /**
     * True only while restoreUiState is pushing stored values into the widgets; false at all other
     * times.
     */
    public boolean updatingUi;

    /**
     * Clamps to 5..20 both before and after the step, so a stored 20 with delta +1 stays 20, and a
     * stored 3 with delta -1 is first raised to 5 and stays 5. The text shown always equals the
     * value saved.
     */
    public final void adjustCount(int delta) {
        int current = Math.max(5, Math.min(20, prefs.getInt(StringDecoder.decode(-62533347765768L), 5)));
        int nuevo = Math.max(5, Math.min(20, current + delta));
        ((TextView) rootView.findViewById(R.id.tv_count)).setText(String.valueOf(nuevo));
        savePreference(nuevo, StringDecoder.decode(-62477513190920L));
    }

    public final MaterialButtonToggleGroup findToggleGroup(int containerId) {
        return rootView.findViewById(containerId);
    }

    /**
     * Picks the typed putter from the runtime type of value. A value of any other type, or null,
     * reaches apply with no change, yet the backup is still rewritten. apply updates memory at
     * once and writes to disk in the background.
     */
    public final void savePreference(Object value, String key) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Integer) editor.putInt(key, (int) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (boolean) value);
        else if (value instanceof Float) editor.putFloat(key, (float) value);
        else if (value instanceof String) editor.putString(key, (String) value);
        editor.apply();

        // Runs after every save, so each tap on a control triggers a backup write; getContext is
        // null once the fragment is detached.
        BackupUtils.writeSettingsBackup(getContext());
    }

    /**
     * The listener is given this fragment and the preference key for the switch.
     */
    public final void bindToggleListener(int switchId, String key) {
        CompoundButton toggle = rootView.findViewById(switchId);
        toggle.setOnCheckedChangeListener(new SettingsToggleListener(this, key));
    }

    /**
     * Clamps the index into the array, so with four buttons -1 selects the first and 7 the last.
     */
    public final void selectToggleOption(int containerId, int index, int[] buttonIds) {
        index = Math.max(0, Math.min(buttonIds.length - 1, index));
        findToggleGroup(containerId).check(buttonIds[index]);
    }

    /**
     * Quality and fps fall back to index 0 when no stored value matches exactly; font size falls
     * back to index 1.
     */
    public final void restoreUiState() {
        updatingUi = true;
        int[] renderScales = LauncherUtils.renderScales;
        int renderScale = LauncherUtils.getRenderScale(requireContext());
        int qualityIndex = 0;
        // Only the first four render scales are scanned, one per quality button, so renderScales
        // needs at least four entries.
        for (int i = 0; i < 4; i++) {
            if (renderScales[i] == renderScale) {
                qualityIndex = i;
                break;
            }
        }
        selectToggleOption(R.id.toggle_quality, qualityIndex, MODE_BUTTON_IDS);
        // The fps setting comes from a separate preferences file and is normalized, then capped at
        // 144. A normalized 165 becomes 144 and selects the last button; any capped value missing
        // from FPS_VALUES selects index 0, which is 60.
        int fps = Math.min(LauncherUtils.normalizeFps(requireContext().getSharedPreferences("samp_settings", 0).getInt("fps_limit", 60)), 144);
        int fpsIndex = 0;
        for (int i = 0; i < 4; i++) {
            if (FPS_VALUES[i] == fps) {
                fpsIndex = i;
                break;
            }
        }
        selectToggleOption(R.id.toggle_fps, fpsIndex, FPS_BUTTON_IDS);
        float currentSize = BackupUtils.nearestFontSize(prefs);
        int fontIndex = 1;
        // There is no break here, so if FONT_SIZES held the same size twice, the later index would
        // win.
        for (int i = 0; i < BackupUtils.FONT_SIZES.length; i++) {
            if (BackupUtils.FONT_SIZES[i] == currentSize) {
                fontIndex = i;
            }
        }
        selectToggleOption(R.id.toggle_font_size, fontIndex, SCALE_BUTTON_IDS);

        ((CompoundButton) rootView.findViewById(R.id.toggle_information)).setChecked(prefs.getBoolean(StringDecoder.decode(-62181160447496L), false));
        ((CompoundButton) rootView.findViewById(R.id.toggle_closeimage)).setChecked(prefs.getBoolean(StringDecoder.decode(-62232700055048L), false));
        ((CompoundButton) rootView.findViewById(R.id.toggle_closescoreboard)).setChecked(prefs.getBoolean(StringDecoder.decode(-62275649728008L), false));
        ((CompoundButton) rootView.findViewById(R.id.toggle_disablechat)).setChecked(prefs.getBoolean(StringDecoder.decode(-62344369204744L), true));

        // A stored true selects the triangle pointer; false or a missing value selects the arrow.
        findToggleGroup(R.id.toggle_pointer_type).check(
                prefs.getBoolean(StringDecoder.decode(-62421678616072L), false)
                        ? R.id.btn_pointer_triangle
                        : R.id.btn_pointer_arrow
        );

        ((TextView) rootView.findViewById(R.id.tv_count)).setText(String.valueOf(
                Math.max(5, Math.min(20, prefs.getInt(StringDecoder.decode(-62533347765768L), 5)))
        ));
        updatingUi = false;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_settings_enhanced, container, false);
        prefs = requireActivity().getSharedPreferences(StringDecoder.decode(-61455310974472L), Context.MODE_PRIVATE);
        // These values are rewritten on every view creation, before the listeners or
        // restoreUiState run, so anything stored earlier under these keys is replaced.
        prefs.edit()
                .putBoolean(StringDecoder.decode(-61515440516616L), false)
                .putBoolean(StringDecoder.decode(-61571275091464L), false)
                .putBoolean(StringDecoder.decode(-61627109666312L), false)
                .putBoolean(StringDecoder.decode(-61678649273864L), false)
                .putBoolean(StringDecoder.decode(-61738778816008L), false)
                .putInt(StringDecoder.decode(-61781728488968L), 0)
                .putInt(StringDecoder.decode(-61837563063816L), 0)
                .putBoolean(StringDecoder.decode(-61893397638664L), true)
                .apply();

        // Each group gets its own SettingsSliderListener, told apart only by the integer: 0
        // quality, 1 fps, 2 font size, 3 pointer type.
        findToggleGroup(R.id.toggle_quality).addOnButtonCheckedListener(new SettingsSliderListener(this, 0));
        findToggleGroup(R.id.toggle_fps).addOnButtonCheckedListener(new SettingsSliderListener(this, 1));
        findToggleGroup(R.id.toggle_font_size).addOnButtonCheckedListener(new SettingsSliderListener(this, 2));
        bindToggleListener(R.id.toggle_information, StringDecoder.decode(-61940642278920L));
        bindToggleListener(R.id.toggle_closeimage, StringDecoder.decode(-61992181886472L));
        bindToggleListener(R.id.toggle_disablechat, StringDecoder.decode(-62035131559432L));
        bindToggleListener(R.id.toggle_closescoreboard, StringDecoder.decode(-62112440970760L));
        findToggleGroup(R.id.toggle_pointer_type).addOnButtonCheckedListener(new SettingsSliderListener(this, 3));
        // SettingsClickListener codes: 2 minus, 3 plus, 4 information, 5 admin panel, 6 restore
        // account, 0 apply, 1 exit.
        rootView.findViewById(R.id.btn_count_minus).setOnClickListener(new SettingsClickListener(this, 2));
        rootView.findViewById(R.id.btn_count_plus).setOnClickListener(new SettingsClickListener(this, 3));
        rootView.findViewById(R.id.btn_factual_information).setOnClickListener(new SettingsClickListener(this, 4));
        View adminPanel = rootView.findViewById(R.id.layout_admin_panel);
        Context context = requireContext();
        // Read from the application-wide account preferences; the default is an empty string when
        // no character is stored.
        String character = context.getApplicationContext().getSharedPreferences("vidarol_cuenta", 0)
                .getString("personaje", "");
        // The admin panel is shown only for a selected character with an admin level of at least 1
        adminPanel.setVisibility(character.isEmpty() || context.getApplicationContext().getSharedPreferences("vidarol_cuenta", 0)
                .getInt("admin_".concat(character), 0) < 1 ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.btn_admin_panel).setOnClickListener(new SettingsClickListener(this, 5));
        rootView.findViewById(R.id.btn_restore_account).setOnClickListener(new SettingsClickListener(this, 6));
        rootView.findViewById(R.id.btn_apply_settings).setOnClickListener(new SettingsClickListener(this, 0));
        rootView.findViewById(R.id.btn_exit_launcher).setOnClickListener(new SettingsClickListener(this, 1));
        // Runs after the listeners are attached, with updatingUi set to true for its whole
        // duration.
        restoreUiState();
        return rootView;
    }

    /**
     * Outside MainActivity this does nothing. Otherwise it replaces the main container with
     * InformationPageFragment, passing the two flags as arguments, and marks tab 0 as current.
     */
    public final void openInformationPage(boolean showYoutube, boolean showFanpage) {
        if (requireActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) requireActivity();
            Bundle args = new Bundle();
            args.putBoolean(StringDecoder.decode(-41500892917256L), showYoutube);
            args.putBoolean(StringDecoder.decode(-41608267099656L), showFanpage);
            FragmentManager fm = activity.getSupportFragmentManager();
            // commit is asynchronous, so the new page appears after this method returns, while the
            // tab state is updated right away.
            fm.beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.fragmentContainer, InformationPageFragment.class, args)
                    .commit();
            activity.currentTab = 0;
            activity.updateTabs(0);
        }
    }
}
