/*
 * Puts a microphone button over the game. The constructor adds the layout full-screen to the
 * activity and hides it, each tap calls the listener once, and show and isVisible only set and
 * read the layout's visibility.
 */
package es.caldetro.game.ui.widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import es.caldetro.game.R;

/**
 * Microphone button over the game. A tap reports one press; the game keeps the talk state.
 */
public class Voice {
    public interface Listener {
        void _voicePressed();
    }

    private final View layout;

    public Voice(Activity act, Listener listener) {
        layout = act.getLayoutInflater().inflate(R.layout.voice_layout, null);
        act.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
        layout.findViewById(R.id.voice_button).setOnClickListener(v -> listener._voicePressed());
        show(false);
    }

    public void show(boolean visible) {
        // GONE also takes the full-screen layout out of measuring and drawing while it is hidden.
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isVisible() {
        return layout.getVisibility() == View.VISIBLE;
    }
}
