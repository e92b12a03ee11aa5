/*
 * Hosts the launcher's main screen, with a bar of three tabs that swap fragments in one container
 * and a start button. onCreate checks an intent extra and finishes at once when it does not match.
 * Otherwise it inflates the layout, may ask once for a runtime permission, wires the clicks to
 * TabClickListener, and either shows the first tab or restores the saved one. showTab and
 * updateTabs share currentTab, which onSaveInstanceState stores and onCreate reads back. Between
 * onResume and onPause, tabClickListener is registered with PolicyLoader and a request is issued
 * with it.
 */
package es.caldetro.launcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import actions.TabClickListener;
import app.voice.VoiceCallback;

import app.crash.DialogActionListener;

import app.integrity.PolicyLoader;
import app.integrity.VoiceChatGuard;

import app.strings.StringDecoder;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textview.MaterialTextView;

import es.caldetro.launcher.ui.fragment.InformationPageFragment;

import base.ThemeHelper;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    /**
     * Index shown on a fresh start, and the fallback when the saved state holds no tab entry.
     */
    public static final int DEFAULT_TAB = 0;
    /**
     * The three tab arrays are filled in onCreate in info, FAQ and chat order and share their
     * indexes, so tabLayouts[i], tabIcons[i] and tabLabels[i] belong to the same tab; updateTabs
     * relies on that.
     */
    public LinearLayout[] tabLayouts;
    public ImageView[] tabIcons;
    public TextView[] tabLabels;
    public TextView startButton;
    public int currentTab = 0;

    /**
     * Handed to PolicyLoader in onResume and passed to removeListener in onPause.
     */
    public final VoiceCallback tabClickListener = new VoiceCallback(0, this);

    /**
     * Replaces the container's fragment with a new instance of fragmentClass, then restyles the
     * bar. Example: on first launch currentTab is already 0 but the container is empty, so the
     * guard fails and the fragment is committed.
     */
    public final void showTab(int index, Class fragmentClass) {
        // Avoid re-committing the fragment of the tab already shown.
        if (index == currentTab && getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer) != null) {
            updateTabs(index);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragmentContainer, fragmentClass, null)
                .commit();
        // commit() is asynchronous, so the new fragment can appear slightly after the tab styling
        // changes.
        currentTab = index;
        updateTabs(index);
    }

    /**
     * Restyles every tab from the active index: background, label colour, and a 140 ms fade to
     * full or 78% opacity, then the icons and their tints. An index outside 0..2 leaves every tab
     * in the inactive style.
     */
    public final void updateTabs(int active) {
        for (int i = 0; i < tabLayouts.length; i++) {
            boolean isActive = (i == active);
            tabLayouts[i].setBackgroundResource(isActive ? R.drawable.selector_button : android.R.color.transparent);
            tabLabels[i].setTextColor(ContextCompat.getColor(this, isActive ? R.color.foreground : R.color.muted_foreground));
            tabLayouts[i].animate().alpha(isActive ? 1f : 0.78f).setDuration(140L).start();
        }

        // Icons are set by fixed index, so at least three tabs are assumed; the second tab keeps
        // the same outline icon whether active or not, and only its tint changes.
        tabIcons[0].setImageResource(active == 0 ? R.drawable.info_2_fill : R.drawable.info_2_line);
        tabIcons[1].setImageResource(R.drawable.message_2_line);
        tabIcons[2].setImageResource(active == 2 ? R.drawable.discord_fill : R.drawable.discord_line);

        for (int i = 0; i < tabIcons.length; i++) {
            int color = ContextCompat.getColor(this, i == active ? R.color.primary : R.color.muted_foreground);
            tabIcons[i].setColorFilter(color);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any view exists, on the early-exit path as well.
        ThemeHelper.applyTheme();
        // Objects.equals treats a missing extra (null) as a mismatch, so a launch without the
        // extra also ends here.
        String integrityToken = getIntent().getStringExtra(StringDecoder.decode(-40951137103368L));
        if (!Objects.equals(integrityToken, StringDecoder.decode(-41002676710920L))) {
            // Se cierra si el intent no trae el valor esperado.
            StringDecoder.decode(-41118640827912L);
            StringDecoder.decode(-41174475402760L);
            // Android requires super.onCreate even from an activity that finishes at once.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MaterialTextView headerTitle = findViewById(R.id.header_title);
        headerTitle.setText(StringDecoder.decode(-41307619388936L));

        // On API 33 and up, when the permission is not granted, it is requested at most once while
        // the stored flag is kept: the flag is written before the request, so a denial is not
        // asked about again on later launches.
        if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(StringDecoder.decode(-23230102040072L)) != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences prefs = getSharedPreferences(StringDecoder.decode(-23393310797320L), MODE_PRIVATE);
            boolean asked = prefs.getBoolean(StringDecoder.decode(-23457735306760L), false);
            if (!asked) {
                prefs.edit().putBoolean(StringDecoder.decode(-23517864848904L), true).apply();
                ActivityCompat.requestPermissions(this,
                        new String[]{StringDecoder.decode(-23577994391048L)}, 7318);
            }
        }

        tabLayouts = new LinearLayout[]{
                findViewById(R.id.info_button),
                findViewById(R.id.faq_button),
                findViewById(R.id.chat_button)
        };
        tabIcons = new ImageView[]{
                findViewById(R.id.info_icon),
                findViewById(R.id.faq_icon),
                findViewById(R.id.chat_icon)
        };
        tabLabels = new TextView[]{
                findViewById(R.id.info_label),
                findViewById(R.id.faq_label),
                findViewById(R.id.chat_label)
        };

        // Each clickable view gets its own TabClickListener kind: 0 for the start button, 1 to 3
        // for the tabs in array order.
        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(new TabClickListener(this, 0));
        tabLayouts[0].setOnClickListener(new TabClickListener(this, 1));
        tabLayouts[1].setOnClickListener(new TabClickListener(this, 2));
        tabLayouts[2].setOnClickListener(new TabClickListener(this, 3));

        // On a fresh start the first tab's fragment is committed. After recreation the
        // FragmentManager restores the container's fragment itself, so only the index and styling
        // are restored here.
        if (savedInstanceState == null) {
            showTab(DEFAULT_TAB, InformationPageFragment.class);
        } else {
            // Restaura la pestaña activa.
            currentTab = Math.max(0, Math.min(tabLayouts.length - 1,
                    savedInstanceState.getInt(StringDecoder.decode(-41410698604040L), DEFAULT_TAB)));
            // The stored index is clamped to 0..2 before restyling: a stored 5 becomes 2, and a
            // stored -1 becomes 0.
            updateTabs(currentTab);
        }
    }


    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 4071 are handled; any other code stops after the
        // superclass call.
        if (requestCode != 4071) return;
        // 0 is PackageManager.PERMISSION_GRANTED; only the first result is examined.
        if (grantResults.length > 0 && grantResults[0] == 0) {
            VoiceChatGuard.requireVoicePermission(this);
        } else {
            // After a denial, shouldShowRequestPermissionRationale returns false when the system
            // will no longer show the prompt. The dialog then points to the phone settings and
            // adds a button that opens them (DialogActionListener kind 1); otherwise it only asks
            // the user to try again.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Sin micr\u00f3fono no se puede entrar");
            builder.setMessage(!showRationale
                    ? "El micr\u00f3fono est\u00e1 bloqueado para Vida Rol Mobile. Act\u00edvalo en los ajustes del tel\u00e9fono (Permisos \u2192 Micr\u00f3fono) y vuelve a tocar Jugar."
                    : "El chat de voz es obligatorio en Vida Rol. Vuelve a tocar Jugar y permite el micr\u00f3fono.");
            builder.setPositiveButton("OK", null);
            if (!showRationale) {
                builder.setNeutralButton("Abrir ajustes", new DialogActionListener(1, this));
            }
            builder.show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // startButton is set only after the intent check has passed and the layout has been
        // inflated; without it nothing is registered.
        if (startButton == null) return;
        // Added under the PolicyLoader class lock, then the same listener object is passed to the
        // request.
        synchronized (PolicyLoader.class) {
            PolicyLoader.listeners.add(tabClickListener);
        }
        PolicyLoader.request(this, tabClickListener);
    }

    @Override
    public final void onPause() {
        super.onPause();
        PolicyLoader.removeListener(tabClickListener);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Written under the key that onCreate reads when restoring, where the value is clamped.
        outState.putInt(StringDecoder.decode(-41934684614152L), currentTab);
        super.onSaveInstanceState(outState);
    }

}
