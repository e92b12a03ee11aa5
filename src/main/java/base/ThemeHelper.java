package base;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Called first in the launcher activities' onCreate: the screens are drawn in the light mode of
 * the DayNight theme, which their colours are made for.
 */
public abstract class ThemeHelper {

    public static void applyTheme() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
