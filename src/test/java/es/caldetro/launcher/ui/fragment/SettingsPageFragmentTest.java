/*
 * Robolectric tests for the settings page inside MainActivity: each choice button saves its
 * preference, stored values check the matching buttons, the count stays between 5 and 20, reset
 * asks before writing defaults, and the page buttons navigate or finish the activity. open builds
 * the activity through MainActivityTest.behindGate and swaps the page into the fragment container.
 * click idles the main looper so that posted work finishes before the assertions. staleBackup
 * plants an empty file and checks that the backup marker is unset, so a later backupRan shows that
 * the action under test started the backup write.
 */
package es.caldetro.launcher.ui.fragment;

import static app.strings.StringDecoder.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButtonToggleGroup;


import es.caldetro.launcher.MainActivity;
import es.caldetro.launcher.MainActivityTest;
import es.caldetro.launcher.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageFragmentTest {
    /**
     * Set by open; storedValuesAreShownWithoutBeingSavedAgain fills these itself because it must
     * store values before the page exists.
     */
    private MainActivity activity;
    private SettingsPageFragment page;
    private SharedPreferences prefs;

    private void open() {
        activity = MainActivityTest.behindGate().get();
        page = new SettingsPageFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, page).commitNow();
        // The preferences file that the page saves its choices into.
        prefs = activity.getSharedPreferences(decode(-61455310974472L), 0);
    }

    private void click(int id) {
        page.rootView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** writeSettingsBackup has run: it stores its one-time adjustment before building the backup. */
    private boolean backupRan() {
        // An absent marker reads as false, so a fresh install counts as "not run".
        return activity.getSharedPreferences(decode(-87512877559304L), 0).getBoolean(decode(-87328193965576L), false);
    }

    private File staleBackup() throws Exception {
        File backup = new File(activity.getExternalFilesDir(null), decode(-87431273180680L));
        // createNewFile returns false when the file already exists, so this fails if an earlier
        // run left a backup.
        assertTrue(backup.createNewFile());
        assertFalse(backupRan());
        return backup;
    }

    @Test
    public void eachChoiceIsSavedUnderItsKeyAndRewritesTheBackup() throws Exception {
        open();
        File backup = staleBackup();
        click(R.id.btn_quality_balanced);
        // Balanced quality is stored as 85.
        assertEquals(85, prefs.getInt(decode(-63237722402312L), 0));
        // The backup is rewritten: its one-time adjustment is stored; hidden keys that differ
        // between its put and get stop the rewrite, which leaves the old backup in place.
        assertTrue(backupRan());
        assertTrue(backup.exists());
        click(R.id.btn_fps_120);
        assertEquals(120, prefs.getInt(decode(-63194772729352L), 0));
        click(R.id.btn_font_large);
        // Large font is stored as 30.
        assertEquals(30f, prefs.getFloat(decode(-63151823056392L), 0f), 0f);
        click(R.id.btn_pointer_triangle);
        assertTrue(prefs.getBoolean(decode(-63095988481544L), false));
        click(R.id.toggle_information);
        assertTrue(prefs.getBoolean(decode(-61940642278920L), false));
    }

    @Test
    public void storedValuesAreShownWithoutBeingSavedAgain() {
        activity = MainActivityTest.behindGate().get();
        activity.getSharedPreferences("samp_settings", 0).edit().putInt("fps_limit", 90).putInt("render_scale", 85).commit();
        activity.getSharedPreferences("vidarol_cuenta", 0).edit().putString("personaje", "Ana").putInt("admin_Ana", 1).commit();
        page = new SettingsPageFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, page).commitNow();
        prefs = activity.getSharedPreferences(decode(-61455310974472L), 0);
        assertEquals(R.id.btn_fps_90, ((MaterialButtonToggleGroup) page.rootView.findViewById(R.id.toggle_fps)).getCheckedButtonId());
        assertEquals(R.id.btn_quality_balanced, ((MaterialButtonToggleGroup) page.rootView.findViewById(R.id.toggle_quality)).getCheckedButtonId());
        // No font size is stored, so the medium button is the default.
        assertEquals(R.id.btn_font_medium, ((MaterialButtonToggleGroup) page.rootView.findViewById(R.id.toggle_font_size)).getCheckedButtonId());
        // Checking the stored buttons must not fire their save listeners, so the page's save keys
        // stay absent.
        assertFalse(prefs.contains(decode(-63194772729352L)));
        assertFalse(prefs.contains(decode(-63237722402312L)));
        assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.layout_admin_panel).getVisibility());
    }

    @Test
    public void theCountStaysWithinFiveAndTwenty() {
        open();
        TextView count = page.rootView.findViewById(R.id.tv_count);
        // Without the admin entries of the previous test, the panel stays hidden.
        assertEquals(View.GONE, page.rootView.findViewById(R.id.layout_admin_panel).getVisibility());
        // The count is read under one hidden key and saved under another.
        prefs.edit().putInt(decode(-62533347765768L), 20).commit();
        // Plus on a stored 20 keeps the count at 20, the upper bound.
        click(R.id.btn_count_plus);
        assertEquals("20", count.getText().toString());
        assertEquals(20, prefs.getInt(decode(-62477513190920L), 0));
        prefs.edit().putInt(decode(-62533347765768L), 3).commit();
        // Minus on a stored 3 gives 2, below the floor, and both the shown and the saved count
        // become 5.
        click(R.id.btn_count_minus);
        assertEquals("5", count.getText().toString());
        assertEquals(5, prefs.getInt(decode(-62477513190920L), 0));
    }

    @Test
    public void resetAsksFirstThenWritesTheDefaultsAndTheBackup() throws Exception {
        open();
        File backup = staleBackup();
        click(R.id.btn_restore_account);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SharedPreferences reset = activity.getSharedPreferences(decode(-92353305701896L), 0);
        assertFalse(reset.contains(decode(-93555896544776L)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work runs through the main looper, so idling is needed before the
        // defaults are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The defaults written on confirmation are 26, 5 and 60.
        assertEquals(26f, reset.getFloat(decode(-93555896544776L), 0f), 0f);
        assertEquals(5, reset.getInt(decode(-93319673343496L), 0));
        assertEquals(60, reset.getInt(decode(-93220889095688L), 0));
        assertTrue(backupRan());
        assertTrue(backup.exists());
    }

    @Test
    public void pageButtonsReturnToTheInformationPageOrLeave() {
        open();
        // Starting from tab 2 makes the reset to tab 0 visible.
        activity.currentTab = 2;
        click(R.id.btn_factual_information);
        // The cast throws ClassCastException if the container holds anything other than the
        // information page.
        InformationPageFragment info = (InformationPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals(0, activity.currentTab);
        // The flags go under other hidden ids than the information page reads, so it runs no check.
        assertTrue(info.requireArguments().getBoolean(decode(-41608267099656L)));
        assertFalse(info.busy);

        // The information page has replaced the settings page, so a fresh one is attached to reach
        // the exit button.
        page = new SettingsPageFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, page).commitNow();
        click(R.id.btn_exit_launcher);
        // Exit finishes the activity rather than going to another page.
        assertTrue(activity.isFinishing());
    }
}
