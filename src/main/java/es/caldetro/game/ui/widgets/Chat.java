/*
 * Adds the chat layer over the activity, keeps a rolling list of recent lines for display, and
 * opens or closes an input line together with the soft keyboard. The chat button, the send key and
 * show(false) all go through showInput. showInput is the only code here that shows or hides the
 * keyboard and tells the listener, so hiding the chat never leaves the keyboard up.
 */
package es.caldetro.game.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import es.caldetro.game.R;

import java.util.ArrayDeque;

/**
 * The chat over the game: the latest messages, and a chat button that opens a line to write in.
 * A written line goes to the listener; opening and closing the line is reported through
 * chatShowKeyboard.
 */
public class Chat {
    public interface Listener {
        void _chatSend(String text);
        void chatShowKeyboard(boolean hasKeyboard);
    }

    private static final int MAX_MESSAGES = 10;

    private final Activity activity;
    private final Listener listener;
    private final View layout;
    private final TextView messages;
    private final EditText input;
    private final ArrayDeque<SpannableString> lines = new ArrayDeque<>();

    public Chat(Activity act, Listener listener) {
        this.activity = act;
        this.listener = listener;
        layout = act.getLayoutInflater().inflate(R.layout.chat_layout, null);
        act.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
        messages = layout.findViewById(R.id.chat_messages);
        input = layout.findViewById(R.id.chat_input);
        layout.findViewById(R.id.chat_button).setOnClickListener(v -> showInput(input.getVisibility() != View.VISIBLE));
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Any other editor action returns false so the default handling still runs. Only the
            // send action is consumed.
            if (actionId != EditorInfo.IME_ACTION_SEND) return false;
            String text = input.getText().toString();
            // An empty line is not sent, but it still closes the input below.
            if (!text.isEmpty()) {
                input.setText("");
                listener._chatSend(text);
            }
            showInput(false);
            return true;
        });
        show(false);
    }

    /**
     * Keeps the last MAX_MESSAGES lines, oldest first.
     */
    public void addMessage(SpannableString message) {
        lines.addLast(message);
        // With the limit of ten, an eleventh message drops the oldest one, so the view is rebuilt
        // from ten lines at most.
        while (lines.size() > MAX_MESSAGES)
            lines.removeFirst();
        // The whole text is rebuilt on every message, with newlines between lines and none after
        // the last. Each line's spans are carried into the view.
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (SpannableString line : lines) {
            if (text.length() > 0) text.append('\n');
            text.append(line);
        }
        messages.setText(text);
    }

    /**
     * Hiding the chat also closes its input line.
     */
    public void show(boolean visible) {
        if (!visible) showInput(false);
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showInput(boolean open) {
        // If the line is already in the asked state, nothing happens. The listener only hears real
        // changes, and show(false) on a closed line is a no-op.
        if (open == (input.getVisibility() == View.VISIBLE)) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (open) {
            input.setVisibility(View.VISIBLE);
            input.requestFocus();
            // This is posted to the view's queue so it runs after the visibility change and the
            // focus request have been handled.
            input.post(() -> imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT));
        } else {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            input.setVisibility(View.GONE);
        }
        listener.chatShowKeyboard(open);
    }
}
