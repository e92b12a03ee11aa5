package actions;

import android.view.View;

import androidx.fragment.app.Fragment;

import es.caldetro.launcher.MainActivity;
import es.caldetro.launcher.R;
import es.caldetro.launcher.ui.fragment.FavoriteServersFragment;
import es.caldetro.launcher.ui.fragment.InformationPageFragment;
import es.caldetro.launcher.ui.fragment.SettingsPageFragment;

/**
 * Buttons of the main screen: 0 Play, 1 the information tab, 2 the FAQ tab, 3 the chat tab. Play
 * runs the information page's account check, which ends in the game's launch. The FAQ tab shows
 * the settings page and the chat tab the favourite server list.
 */
public final class TabClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public TabClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                // Only the information page can start the game, and only while its view exists.
                if (page instanceof InformationPageFragment && ((InformationPageFragment) page).binding != null) {
                    ((InformationPageFragment) page).checkAccount(false, false);
                }
                break;
            }
            case 1:
                activity.showTab(0, InformationPageFragment.class);
                break;
            case 2:
                activity.showTab(1, SettingsPageFragment.class);
                break;
            default:
                activity.showTab(2, FavoriteServersFragment.class);
                break;
        }
    }
}
