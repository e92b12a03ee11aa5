/*
 * Runs BackupUtils.writeSettingsBackup against a Robolectric activity and inspects one preference
 * file, whose name and keys are decoded at run time.
 */
package app.backup;

import static app.strings.StringDecoder.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupUtilsTest {
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).get();

    @Test
    public void settingsBackupLowersTheTwoDefaultsOnlyWhileBothAreUnchanged() {
        SharedPreferences defaults = activity.getSharedPreferences(decode(-87512877559304L), 0);
        // A value already stored under one key is enough to stop the backup from adding the
        // lowered defaults.
        defaults.edit().putInt(decode(-87156395273736L), 90).commit();
        BackupUtils.writeSettingsBackup(activity);
        assertFalse(defaults.contains(decode(-87242294619656L)));

        // Once the file is emptied again, it receives 8 and 30 under the two keys.
        defaults.edit().clear().commit();
        BackupUtils.writeSettingsBackup(activity);
        assertEquals(8, defaults.getInt(decode(-87242294619656L), 0));
        assertEquals(30, defaults.getInt(decode(-87285244292616L), 0));
    }
}
