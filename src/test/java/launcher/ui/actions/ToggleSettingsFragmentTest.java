/*
 * A single test attaches ToggleSettingsFragment to a bare activity, checks that showing it saves
 * nothing, then clicks each of three boxes. Each click must save the box's own flag and turn its
 * counterpart flag off; the test first sets that counterpart to true so the change is visible.
 */
package launcher.ui.actions;

import static app.strings.StringDecoder.decode;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToggleSettingsFragmentTest {

    @Test
    public void eachBoxSavesItsKeyAndTurnsItsCounterpartOff() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ToggleSettingsFragment page = new ToggleSettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        SharedPreferences prefs = activity.getSharedPreferences(decode(-60261310066184L), 0);
        // Showing the stored state saves nothing; the asset files box defaults to on.
        assertTrue(prefs.getAll().isEmpty());
        // This box is checked with no stored value.
        assertTrue(page.findCheckBox(2131296696).isChecked());
        assertTrue(((TextView) page.root.findViewById(2131296695)).getText().toString()
                .startsWith(decode(-60686511828488L)));

        page.findCheckBox(2131296696).performClick();
        // The default true in the read means the click must have stored false.
        assertFalse(prefs.getBoolean(decode(-61403771366920L), true));
        prefs.edit().putBoolean(decode(-61339346857480L), true).commit();
        page.findCheckBox(2131296693).performClick();
        assertTrue(prefs.getBoolean(decode(-61257742478856L), false));
        assertFalse(prefs.getBoolean(decode(-61339346857480L), true));
        prefs.edit().putBoolean(decode(-61176138100232L), true).commit();
        page.findCheckBox(2131296694).performClick();
        assertTrue(prefs.getBoolean(decode(-61111713590792L), false));
        assertFalse(prefs.getBoolean(decode(-61176138100232L), true));
    }
}
