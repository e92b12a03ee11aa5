package es.caldetro.game.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import es.caldetro.game.R;

/**
 * The in-game typing bar: a line of text over the system keyboard with send, "/", clear and
 * close keys. A sent line goes to the listener, which hands it to the game, and closes the bar.
 */
public class Keyboard {
    public interface Listener {
        void _keyboardSend(String text);
        void _keyboardVisible(boolean visible);
    }

    private final Activity activity;
    private final Listener listener;
    private final View layout;
    private final View bar;
    private final EditText input;
    private final Rect barRect = new Rect();

    public Keyboard(Activity act, Listener listener) {
        this.activity = act;
        this.listener = listener;
        layout = act.getLayoutInflater().inflate(R.layout.keyboard_layout, null);
        act.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
        bar = layout.findViewById(R.id.keyboard_bar);
        input = layout.findViewById(R.id.keyboard_input);
        layout.findViewById(R.id.keyboard_send).setOnClickListener(new KeyboardClickListener(this, 0));
        layout.findViewById(R.id.keyboard_slash).setOnClickListener(new KeyboardClickListener(this, 1));
        layout.findViewById(R.id.keyboard_clear).setOnClickListener(new KeyboardClickListener(this, 2));
        layout.findViewById(R.id.keyboard_close).setOnClickListener(new KeyboardClickListener(this, 3));
        // The keyboard's own send key does what the send button does.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEND) return false;
            onFirstButtonClick(this, v);
            return true;
        });
        layout.setVisibility(View.GONE);
    }

    /**
     * The listener hears only real changes, so hiding a hidden keyboard reports nothing.
     */
    public void show(boolean visible) {
        if (visible == isVisible()) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            layout.setVisibility(View.VISIBLE);
            input.requestFocus();
            input.post(() -> imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT));
        } else {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            layout.setVisibility(View.GONE);
            bar.setTranslationY(0f);
        }
        listener._keyboardVisible(visible);
    }

    public boolean isVisible() {
        return layout.getVisibility() == View.VISIBLE;
    }

    /**
     * Keeps the bar just above the system keyboard; the game window itself is not resized.
     */
    public void onHeightChanged(int kbHeight) {
        bar.setTranslationY(-kbHeight);
    }

    /**
     * A touch that reaches the game outside the bar closes the keyboard.
     */
    public void onTouchEvent(MotionEvent event) {
        if (!isVisible() || event.getActionMasked() != MotionEvent.ACTION_DOWN) return;
        bar.getGlobalVisibleRect(barRect);
        if (!barRect.contains((int) event.getRawX(), (int) event.getRawY()))
            show(false);
    }

    private void send() {
        String text = input.getText().toString();
        if (text.isEmpty()) return;
        input.setText("");
        listener._keyboardSend(text);
        show(false);
    }

    public static void onFirstButtonClick(Keyboard keyboard, View v) {
        keyboard.send();
    }

    public static void onSecondButtonClick(Keyboard keyboard, View v) {
        keyboard.input.getText().insert(Math.max(0, keyboard.input.getSelectionStart()), "/");
    }

    public static void onThirdButtonClick(Keyboard keyboard, View v) {
        keyboard.input.setText("");
    }

    public static void onFourthButtonClick(Keyboard keyboard, View v) {
        keyboard.show(false);
    }
}
