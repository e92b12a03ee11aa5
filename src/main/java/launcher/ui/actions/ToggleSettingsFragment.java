/*
 * Settings page with three checkboxes, each wired to a SettingsToggleListener with its own mode,
 * plus a memory summary line. refreshToggles reads current values from SharedPreferences and
 * DeviceMemory and sets the checkboxes and text. While it runs it holds the updating flag, which
 * the listener checks to skip writes. onCreateView must set root before the first refreshToggles,
 * because every lookup goes through root.
 */
package launcher.ui.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.backup.DeviceMemory;

import java.util.Locale;

import app.strings.StringDecoder;

public class ToggleSettingsFragment extends Fragment {
    public SharedPreferences prefs;
    public View root;
    public boolean updating;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(2131492924, container, false);
        // Kept in a field so the listeners can edit it through frag.prefs.
        prefs = requireActivity().getSharedPreferences(StringDecoder.decode(-60261310066184L), 0);

        findCheckBox(2131296696).setOnCheckedChangeListener(new SettingsToggleListener(this, 0));
        findCheckBox(2131296693).setOnCheckedChangeListener(new SettingsToggleListener(this, 1));
        findCheckBox(2131296694).setOnCheckedChangeListener(new SettingsToggleListener(this, 2));

        refreshToggles();
        return root;
    }

    public final CompoundButton findCheckBox(int id) {
        return (CompoundButton) root.findViewById(id);
    }

    public final void refreshToggles() {
        // Set before any setChecked call, since each call fires the listener; it is cleared only
        // at the end of the method.
        updating = true;
        Object[] formatArgs = new Object[1];
        Context context = requireContext();
        CompoundButton toggle = findCheckBox(2131296696);
        String[] prefKeys = DeviceMemory.prefKeys;
        // Reads a different preferences file than prefs, and defaults to checked when the key is
        // absent.
        toggle.setChecked(context.getSharedPreferences(StringDecoder.decode(-79734691786248L), 0)
                .getBoolean(StringDecoder.decode(-79833476034056L), true));

        findCheckBox(2131296693).setChecked(DeviceMemory.isMemoryConstrained(context));
        findCheckBox(2131296694).setChecked(DeviceMemory.isPrefEnabled(context));

        long totalMb = DeviceMemory.getTotalMemoryMb(context);
        int tier = DeviceMemory.getMemoryTier(context);

        // Megabytes to gigabytes as a double, e.g. 3072 becomes 3.0; Locale.ROOT keeps the decimal
        // separator fixed whatever the device locale.
        formatArgs[0] = totalMb / 1024.0;
        String formatted = String.format(Locale.ROOT, StringDecoder.decode(-60321439608328L), formatArgs);

        TextView memoryInfo = (TextView) root.findViewById(2131296695);
        // A positive tier is included in the message; 0 or less uses the shorter form without it.
        String infoString = tier > 0
                ? StringDecoder.decode(-60342914444808L) + formatted + StringDecoder.decode(-60424518823432L) + tier + StringDecoder.decode(-60561957776904L)
                : StringDecoder.decode(-60686511828488L) + formatted + StringDecoder.decode(-60768116207112L);

        memoryInfo.setText(infoString);
        updating = false;
    }
}
