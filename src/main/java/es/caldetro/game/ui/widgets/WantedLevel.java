/*
 * Shows a row of wanted stars over the game. The constructor adds the layout full-screen, looks up
 * one ImageView for each id in STARS, dims them all and hides the panel. After that, setLevel only
 * swaps each star's drawable, and show only changes visibility.
 */
package es.caldetro.game.ui.widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import es.caldetro.game.R;

/**
 * Six wanted stars over the game: the first level stars are lit, the rest dimmed. Display only.
 */
public class WantedLevel {
    /**
     * Ids in star order; the length of this array sets how many views setLevel updates.
     */
    private static final int[] STARS = {
            R.id.wanted_star_1, R.id.wanted_star_2, R.id.wanted_star_3,
            R.id.wanted_star_4, R.id.wanted_star_5, R.id.wanted_star_6
    };

    private final View layout;
    private final ImageView[] stars = new ImageView[STARS.length];

    public WantedLevel(Activity act) {
        layout = act.getLayoutInflater().inflate(R.layout.wanted_level_layout, null);
        act.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
        for (int i = 0; i < STARS.length; i++)
            stars[i] = layout.findViewById(STARS[i]);
        setLevel(0);
        show(false);
    }

    public void show(boolean visible) {
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isVisible() {
        return layout.getVisibility() == View.VISIBLE;
    }

    /**
     * Star i is lit when i < level, so level 3 lights the first three. Zero or a negative level
     * dims all six, and any level of 6 or more lights all six.
     */
    public void setLevel(int level) {
        for (int i = 0; i < stars.length; i++)
            stars[i].setImageResource(i < level ? R.drawable.wanted_star_on : R.drawable.wanted_star_off);
    }
}
