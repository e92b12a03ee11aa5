/*
 * Puts the key row on top of the activity's content, gives each key a click listener that carries
 * its position, and leaves the row hidden until show(true). The static on...ButtonClick methods
 * forward one fixed key number each, from 0 for the first to 10 for the eleventh.
 */
package es.caldetro.game.ui.widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import es.caldetro.game.R;

/**
 * Row of eleven on-screen keys over the game. Each key sends its index (0 to 10) to the listener
 * through its own ButtonPanelClickListener.
 */
public class ButtonPanel {
    public interface Listener {
        void _sendButtonPanelKey(int key);
    }

    /**
     * The position in this array is the key number. The id at index i is wired with i, so
     * reordering the array renumbers the keys that the listener receives.
     */
    private static final int[] BUTTONS = {
            R.id.button_panel_0, R.id.button_panel_1, R.id.button_panel_2, R.id.button_panel_3,
            R.id.button_panel_4, R.id.button_panel_5, R.id.button_panel_6, R.id.button_panel_7,
            R.id.button_panel_8, R.id.button_panel_9, R.id.button_panel_10
    };

    private final View layout;

    public ButtonPanel(Activity act, Listener listener) {
        // With a null parent, the layout's root layout_ attributes are not applied. The params
        // given to addContentView below decide the size instead.
        layout = act.getLayoutInflater().inflate(R.layout.button_panel_layout, null);
        // -1 is MATCH_PARENT for both width and height, so the row's layer covers the whole window
        // above the existing content.
        act.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
        for (int i = 0; i < BUTTONS.length; i++)
            layout.findViewById(BUTTONS[i]).setOnClickListener(new ButtonPanelClickListener(listener, i));
        // GONE keeps the layer from taking space or receiving touches until it is shown.
        show(false);
    }

    public void show(boolean visible) {
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * These methods set their key numbers separately from BUTTONS. When keys are added or moved,
     * both places must be changed together.
     */
    public static void onFirstButtonClick(Listener listener, View v) { listener._sendButtonPanelKey(0); }

    public static void onSecondButtonClick(Listener listener, View v) { listener._sendButtonPanelKey(1); }

    public static void onThirdButtonClick(Listener listener, View v) { listener._sendButtonPanelKey(2); }

    public static void onFourthButtonClick(Listener listener, View v) { listener._sendButtonPanelKey(3); }

    public static void onFifthButtonClick(Listener listener, View v) { listener._sendButtonPanelKey(4); }

    public static void onSixthButtonClick(Listener listener, View v) { listener._sendButtonPanelKey(5); }

    public static void onSeventhButtonClick(Listener listener, View v) { listener._sendButtonPanelKey(6); }

    public static void onEighthButtonClick(Listener listener, View v) { listener._sendButtonPanelKey(7); }

    public static void onNinthButtonClick(Listener listener, View v) { listener._sendButtonPanelKey(8); }

    public static void onTenthButtonClick(Listener listener, View v) { listener._sendButtonPanelKey(9); }

    public static void onEleventhButtonClick(Listener listener, View v) { listener._sendButtonPanelKey(10); }
}
