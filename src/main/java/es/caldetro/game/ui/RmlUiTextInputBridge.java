/*
 * Connects a native text-input surface to Android's soft keyboard through one hidden EditText that
 * is almost invisible. Host calls (show, update, hide, setPaused) are checked on the caller's
 * thread and then posted to the UI thread. There, applyState copies the type, flags, length limit,
 * text, selection and position into the editor. While applyState runs, applyingHostState is set so
 * the input-connection wrapper does not send those edits back to native. Keyboard edits from the
 * wrapper go to native first, as UTF-8 text and code-point counts, and reach the editor only if
 * native accepts them. Hardware keys skip the editor and go straight to native, and
 * activeSurfaceId (-1 when idle) gates every path.
 */
package es.caldetro.game.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import es.caldetro.game.SAMP;

import java.nio.charset.StandardCharsets;

/**
 * Native calls take offsets in code points, while Android Editable offsets are UTF-16 units, so
 * every offset crossing the boundary goes through codePointOffsetToUtf16 or
 * utf16ToCodePointOffset.
 */
final class RmlUiTextInputBridge {
    /**
     * Host input kinds, numbered 0 to 7. validRequest accepts only this range, and inputTypeFor
     * maps each kind to an Android input class.
     */
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_PASSWORD = 1;
    private static final int TYPE_NUMERIC = 2;
    private static final int TYPE_DECIMAL = 3;
    private static final int TYPE_EMAIL = 4;
    private static final int TYPE_URL = 5;
    private static final int TYPE_PHONE = 6;
    private static final int TYPE_MULTILINE = 7;

    /**
     * Bit flags that the host can combine. All of them except FLAG_SUBMIT_ON_ENTER become
     * input-type flags; that one only changes how Enter behaves for TYPE_MULTILINE.
     */
    private static final int FLAG_AUTOCORRECT = 1;
    private static final int FLAG_CAP_WORDS = 2;
    private static final int FLAG_CAP_SENTENCES = 4;
    private static final int FLAG_SENSITIVE = 8;
    private static final int FLAG_SUBMIT_ON_ENTER = 16;

    /**
     * Each native call returns whether the surface accepted the change. The wrapper passes false
     * back to the IME and skips the local edit when native refuses.
     */
    private static native boolean nativeSetComposition(int surfaceId, byte[] text, int cursor);
    private static native boolean nativeCommitText(int surfaceId, byte[] text);
    private static native boolean nativeDeleteSurroundingText(
            int surfaceId,
            int before,
            int after);
    private static native boolean nativeFinishComposition(int surfaceId);
    private static native boolean nativeCancelComposition(int surfaceId);
    private static native boolean nativeSetSelection(int surfaceId, int start, int end);
    private static native boolean nativePerformEditorAction(int surfaceId, int action);

    /** Limits the editor text length in code points. */
    public static final class CodePointLengthFilter implements InputFilter {
        private final int maxCodePoints;

        public CodePointLengthFilter(int maxCodePoints) {
            // A negative limit becomes 0, and then filter returns "" for every insertion because
            // available is never positive.
            this.maxCodePoints = Math.max(0, maxCodePoints);
        }

        /**
         * Room is the limit minus the code points that remain after the replaced range is removed.
         * Example: limit 5, dest "abcd", replacing "c" (destStart 2, destEnd 3) leaves 3 code
         * points, so available is 2 and a source "xyz" is cut to "xy".
         */
        @Override public CharSequence filter(
                CharSequence source,
                int start,
                int end,
                Spanned dest,
                int destStart,
                int destEnd) {
            int destCount = Character.codePointCount(dest, 0, dest.length());
            int removedCount = Character.codePointCount(dest, destStart, destEnd);
            int available = maxCodePoints - (destCount - removedCount);
            if (available <= 0) {
                // Blocks the insertion entirely; the replaced range in dest is still removed.
                return "";
            }
            int sourceCount = Character.codePointCount(source, start, end);
            if (sourceCount <= available) {
                // Null tells the framework to keep the source unchanged.
                return null;
            }
            int cursor = start;
            int copied = 0;
            // Walks one whole code point per step, so a surrogate pair is never cut in half by the
            // limit.
            while (copied < available && cursor < end) {
                int codePoint = Character.codePointAt(source, cursor);
                int next = cursor + Character.charCount(codePoint);
                if (next > end) {
                    // A code point crossing the end keeps the whole source range.
                    cursor = end;
                    break;
                }
                cursor = next;
                copied++;
            }
            return source.subSequence(start, cursor);
        }
    }

    /** Android IME adapter that forwards committed text and deletions to the native surface as UTF-8. */
    public final class BridgeEditText extends EditText {
        /**
         * An inner class, so its wrapper reads samp, activeSurfaceId and applyingHostState from
         * the enclosing bridge.
         */
        public BridgeEditText() {
            super(samp);
        }

        /**
         * The wrapper is built with mutable set to true. Each override calls native first and
         * falls through to the base edit only when native succeeds, or when no surface is active
         * or the host is applying its own state.
         */
        @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            final InputConnection base = super.onCreateInputConnection(outAttrs);
            // A null connection means the editor takes no IME input, so there is nothing to wrap.
            if (base == null) {
                return null;
            }
            return new InputConnectionWrapper(base, true) {
                @Override public void closeConnection() {
                    // When the IME disconnects, any unfinished composition is dropped on the
                    // native side.
                    if (!applyingHostState && activeSurfaceId >= 0) {
                        nativeCancelComposition(activeSurfaceId);
                    }
                    super.closeConnection();
                }

                @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                    if (!applyingHostState && activeSurfaceId >= 0) {
                        // Null text is sent as an empty commit rather than skipped.
                        String value = text == null ? "" : text.toString();
                        if (!nativeCommitText(
                                activeSurfaceId,
                                value.getBytes(StandardCharsets.UTF_8))) {
                            return false;
                        }
                    }
                    return super.commitText(text, newCursorPosition);
                }

                @Override public boolean deleteSurroundingText(int before, int after) {
                    if (!applyingHostState && activeSurfaceId >= 0) {
                        CharSequence value = getText();
                        // before and after arrive in UTF-16 units, so the affected ranges are
                        // measured in code points for native. Example: in "a😀b" with the caret at
                        // 3 and before 2, start is 1 and one code point is deleted.
                        int cursor = Math.max(0, Selection.getSelectionStart(getText()));
                        // The anchor is never left of the cursor, so the after range starts past
                        // any selection; a missing selection (-1) clamps to 0.
                        int anchor = Math.max(cursor, Selection.getSelectionEnd(getText()));
                        // Both ranges are clamped to the text, so a request past either end
                        // deletes only what exists.
                        int start = Math.max(0, cursor - Math.max(0, before));
                        int end = Math.min(value.length(), anchor + Math.max(0, after));
                        int beforeCodePoints = Character.codePointCount(value, start, cursor);
                        int afterCodePoints = Character.codePointCount(value, anchor, end);
                        if (!nativeDeleteSurroundingText(
                                activeSurfaceId,
                                beforeCodePoints,
                                afterCodePoints)) {
                            return false;
                        }
                    }
                    return super.deleteSurroundingText(before, after);
                }

                @Override public boolean deleteSurroundingTextInCodePoints(
                        int before,
                        int after) {
                    // This variant already counts in code points; only negative counts are clamped
                    // to 0.
                    if (!applyingHostState && activeSurfaceId >= 0) {
                        if (!nativeDeleteSurroundingText(
                                activeSurfaceId,
                                Math.max(0, before),
                                Math.max(0, after))) {
                            return false;
                        }
                    }
                    return super.deleteSurroundingTextInCodePoints(before, after);
                }

                @Override public boolean finishComposingText() {
                    if (!applyingHostState
                            && activeSurfaceId >= 0
                            && !nativeFinishComposition(activeSurfaceId)) {
                        return false;
                    }
                    return super.finishComposingText();
                }

                @Override public boolean performEditorAction(int actionCode) {
                    int translated;
                    // IME actions map to native codes Done 1, Go 2, Next 3, Search 4 and Send 5.
                    // Any other action becomes 0.
                    switch (actionCode) {
                        case EditorInfo.IME_ACTION_DONE: translated = 1; break;
                        case EditorInfo.IME_ACTION_GO: translated = 2; break;
                        case EditorInfo.IME_ACTION_NEXT: translated = 3; break;
                        case EditorInfo.IME_ACTION_SEARCH: translated = 4; break;
                        case EditorInfo.IME_ACTION_SEND: translated = 5; break;
                        default: translated = 0;
                    }
                    if (!applyingHostState
                            && activeSurfaceId >= 0
                            && !nativePerformEditorAction(activeSurfaceId, translated)) {
                        return false;
                    }
                    return super.performEditorAction(actionCode);
                }

                @Override public boolean setComposingText(CharSequence text, int newCursorPosition) {
                    if (!applyingHostState && activeSurfaceId >= 0) {
                        String value = text == null ? "" : text.toString();
                        // The composition cursor is sent to native in code points, counted from
                        // the start of the composing text.
                        int codePoints = value.codePointCount(0, value.length());
                        // A positive cursor is relative to the end of the composition
                        // (1 = just after it); otherwise it is clamped to its start.
                        int cursor = newCursorPosition > 0
                                ? codePoints + newCursorPosition - 1
                                : newCursorPosition;
                        // Example with composition "abc" (3 code points): position 1 gives 3,
                        // position 2 gives 4 which is clamped to 3, position 0 gives 0, and -2 is
                        // clamped to 0.
                        cursor = Math.max(0, Math.min(cursor, codePoints));
                        if (!nativeSetComposition(
                                activeSurfaceId,
                                value.getBytes(StandardCharsets.UTF_8),
                                cursor)) {
                            return false;
                        }
                    }
                    return super.setComposingText(text, newCursorPosition);
                }

                @Override public boolean setSelection(int start, int end) {
                    if (!applyingHostState && activeSurfaceId >= 0) {
                        Editable text = getText();
                        // The IME gives UTF-16 offsets, and both ends are converted to code points
                        // before native sees them.
                        int codeStart = utf16ToCodePointOffset(text, start);
                        int codeEnd = utf16ToCodePointOffset(text, end);
                        if (!nativeSetSelection(activeSurfaceId, codeStart, codeEnd)) {
                            return false;
                        }
                    }
                    return super.setSelection(start, end);
                }
            };
        }
    }

    /**
     * Used as the editor's Context, the UI-thread runner, the view host and the source of the
     * InputMethodManager.
     */
    private final SAMP samp;

    /** Created lazily on the UI thread. */
    private BridgeEditText editor;

    /** Written on the UI thread; -1 while no surface is active. */
    private int activeSurfaceId = -1;
    /**
     * Type and flags of the active surface. handleHardwareKey reads them to decide what Enter
     * does, and hideInternal resets them to TYPE_TEXT and 0.
     */
    private int activeType = TYPE_TEXT;
    private int activeFlags;
    /**
     * True only while applyState runs, so host-driven setText and selection changes are not
     * forwarded back to native.
     */
    private boolean applyingHostState;
    /**
     * Written on the caller's thread by setPaused. It blocks hardware keys in handleHardwareKey
     * and keyboard requests in requestKeyboard.
     */
    private boolean paused;

    /**
     * Cache of the settings last pushed to the editor. A value of -1 forces the next applyState to
     * reapply them, and showSurface and hideInternal both reset the cache.
     */
    private int appliedType = -1;
    private int appliedFlags = -1;
    private int appliedMaxLength = -1;

    public RmlUiTextInputBridge(SAMP samp) {
        this.samp = samp;
    }

    /** Shows and focuses the hidden Android editor for the given surface. */
    public boolean show(
            int surfaceId,
            int imeType,
            int flags,
            int selectionStart,
            int selectionEnd,
            int maxLength,
            float left,
            float top,
            float height,
            String value,
            String hint) {
        // Checks happen before posting, so a bad request returns false and nothing reaches the UI
        // thread. True only means the request was queued.
        if (!validRequest(surfaceId, imeType, selectionStart, selectionEnd, maxLength, value)) {
            return false;
        }
        // Differs from the runnable posted by update only in its last argument, 1 here against 0
        // there.
        samp.runOnUiThread(
                new TextInputCallRunnable(
                        this,
                        surfaceId,
                        imeType,
                        flags,
                        selectionStart,
                        selectionEnd,
                        maxLength,
                        left,
                        top,
                        height,
                        value,
                        hint,
                        1));
        return true;
    }

    /** Updates the editor state of the active surface. */
    public boolean update(
            int surfaceId,
            int imeType,
            int flags,
            int selectionStart,
            int selectionEnd,
            int maxLength,
            float left,
            float top,
            float height,
            String value,
            String hint) {
        if (!validRequest(surfaceId, imeType, selectionStart, selectionEnd, maxLength, value)) {
            return false;
        }
        samp.runOnUiThread(
                new TextInputCallRunnable(
                        this,
                        surfaceId,
                        imeType,
                        flags,
                        selectionStart,
                        selectionEnd,
                        maxLength,
                        left,
                        top,
                        height,
                        value,
                        hint,
                        0));
        return true;
    }

    /** Removes focus only for the given surface id (negative means current/any). */
    public void hide(int surfaceId) {
        // A negative id reaches hideSurface, which then hides whatever surface is active.
        samp.runOnUiThread(new IntDispatchRunnable(surfaceId, 0, this));
    }

    /** Removes focus for any currently active native text input. */
    public void hideAll() {
        hide(-1);
    }

    public void setPaused(boolean paused) {
        // Stored at once so handleHardwareKey sees the new state immediately. Only the keyboard
        // visibility change waits for the UI thread.
        this.paused = paused;
        samp.runOnUiThread(() -> applyPaused(paused));
    }

    public boolean isActive() {
        return activeSurfaceId >= 0;
    }

    public boolean handleHardwareKey(KeyEvent event) {
        // Only key-down events are handled. They go straight to native, and native's result tells
        // the caller whether the key was used.
        if (event == null || paused || activeSurfaceId < 0
                || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DEL:
                // Backspace deletes one code point before the caret, and forward delete removes
                // one after it.
                return nativeDeleteSurroundingText(activeSurfaceId, 1, 0);
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return nativeDeleteSurroundingText(activeSurfaceId, 0, 1);
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_ENTER:
                // A multiline field without FLAG_SUBMIT_ON_ENTER gets a newline. Otherwise Enter
                // sends action 1, the same code the wrapper uses for IME_ACTION_DONE.
                if (activeType == TYPE_MULTILINE
                        && (activeFlags & FLAG_SUBMIT_ON_ENTER) == 0) {
                    return nativeCommitText(activeSurfaceId, "\n".getBytes(StandardCharsets.UTF_8));
                }
                return nativePerformEditorAction(activeSurfaceId, 1);
            default:
                // Ctrl and Meta chords are returned unhandled so the caller can process shortcuts.
                if (event.isCtrlPressed() || event.isMetaPressed()) {
                    return false;
                }
                int codePoint = event.getUnicodeChar(event.getMetaState());
                // getUnicodeChar gives 0 for keys that print nothing and a negative value for dead
                // keys, which carry the COMBINING_ACCENT bit. Control characters such as tab are
                // rejected too.
                if (codePoint <= 0
                        || !Character.isValidCodePoint(codePoint)
                        || Character.isISOControl(codePoint)) {
                    return false;
                }
                return nativeCommitText(
                        activeSurfaceId,
                        new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean validRequest(
            int surfaceId,
            int type,
            int selectionStart,
            int selectionEnd,
            int maxLength,
            String value) {
        // Accepts surface ids 0 to 1023 and types 0 to 7, with 0 <= selectionStart <=
        // selectionEnd. A maxLength of 0 means no limit.
        if (surfaceId < 0 || surfaceId > 1023 || type < TYPE_TEXT || type > TYPE_MULTILINE
                || selectionStart < 0 || selectionEnd < selectionStart || maxLength < 0
                || value == null) {
            return false;
        }
        // Length and selection are both in code points. Example: "héllo" has 5, so selectionEnd 6
        // fails, and maxLength 4 rejects the text.
        int length = value.codePointCount(0, value.length());
        return selectionEnd <= length && (maxLength == 0 || length <= maxLength);
    }

    /** Runs a posted show on the UI thread. */
    static void dispatchShow(
            RmlUiTextInputBridge bridge,
            int surfaceId,
            int type,
            int flags,
            int selectionStart,
            int selectionEnd,
            int maxLength,
            float left,
            float top,
            float height,
            String value,
            String hint) {
        // Does no checks of its own; the values were checked by validRequest before they were
        // posted.
        bridge.showSurface(surfaceId, type, flags, selectionStart, selectionEnd, maxLength,
                left, top, height, value, hint);
    }

    /** Runs a posted update on the UI thread. */
    static void dispatchUpdate(
            RmlUiTextInputBridge bridge,
            int surfaceId,
            int type,
            int flags,
            int selectionStart,
            int selectionEnd,
            int maxLength,
            float left,
            float top,
            float height,
            String value,
            String hint) {
        bridge.updateSurface(surfaceId, type, flags, selectionStart, selectionEnd, maxLength,
                left, top, height, value, hint);
    }

    /** Runs a posted hide on the UI thread. */
    static void dispatchHide(RmlUiTextInputBridge bridge, int surfaceId) {
        bridge.hideSurface(surfaceId);
    }

    private void showSurface(
            int surfaceId,
            int type,
            int flags,
            int selectionStart,
            int selectionEnd,
            int maxLength,
            float left,
            float top,
            float height,
            String value,
            String hint) {
        ensureEditor();
        // Taking over the active id lets showSurface replace any surface that is already showing
        // without hiding it first.
        activeSurfaceId = surfaceId;
        // Clearing the cache makes applyState set input type, options and filters even if the last
        // surface used the same values.
        appliedType = -1;
        appliedFlags = -1;
        appliedMaxLength = -1;
        applyState(
                type,
                flags,
                selectionStart,
                selectionEnd,
                maxLength,
                left,
                top,
                height,
                value,
                hint);
        editor.setVisibility(View.VISIBLE);
        editor.requestFocus();
        // requestKeyboard returns early while paused, so a show during a pause only focuses the
        // editor.
        requestKeyboard();
    }

    private void updateSurface(
            int surfaceId,
            int type,
            int flags,
            int selectionStart,
            int selectionEnd,
            int maxLength,
            float left,
            float top,
            float height,
            String value,
            String hint) {
        // Updates for a surface that is no longer active are dropped, so late requests cannot take
        // over the editor.
        if (editor == null || activeSurfaceId != surfaceId) {
            return;
        }
        applyState(
                type,
                flags,
                selectionStart,
                selectionEnd,
                maxLength,
                left,
                top,
                height,
                value,
                hint);
        // The IME is told the new selection in UTF-16 units and given the composing span, which is
        // -1 when there is none. This keeps the keyboard's view of the text in step with the
        // host's changes.
        InputMethodManager imm =
                (InputMethodManager) samp.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            Editable text = editor.getText();
            int start = codePointOffsetToUtf16(text, selectionStart);
            int end = codePointOffsetToUtf16(text, selectionEnd);
            imm.updateSelection(
                    editor,
                    start,
                    end,
                    BaseInputConnection.getComposingSpanStart(editor.getText()),
                    BaseInputConnection.getComposingSpanEnd(editor.getText()));
        }
    }

    private void hideSurface(int surfaceId) {
        // A negative id hides whatever is active, while a non-negative id hides only a matching
        // surface.
        if (editor == null || (surfaceId >= 0 && activeSurfaceId != surfaceId)) {
            return;
        }
        hideInternal();
    }

    private void applyPaused(boolean value) {
        if (editor == null || activeSurfaceId < 0) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) samp.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Pausing hides only the keyboard; the surface stays active and focused. Resuming shows
        // the editor, focuses it and asks for the keyboard again.
        if (value) {
            if (imm != null) {
                imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            }
        } else {
            editor.setVisibility(View.VISIBLE);
            editor.requestFocus();
            requestKeyboard();
        }
    }

    private void hideInternal() {
        // Even without an editor, the active state is cleared so isActive and handleHardwareKey
        // stop routing input.
        if (editor == null) {
            activeSurfaceId = -1;
            activeType = TYPE_TEXT;
            activeFlags = 0;
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) samp.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        }
        // Focus is cleared and the view set to GONE before the id is reset to -1.
        editor.clearFocus();
        editor.setVisibility(View.GONE);
        activeSurfaceId = -1;
        activeType = TYPE_TEXT;
        activeFlags = 0;
        // Resetting the cache means the next showSurface reapplies every setting.
        appliedType = -1;
        appliedFlags = -1;
        appliedMaxLength = -1;
    }

    private void ensureEditor() {
        if (editor != null) {
            return;
        }
        editor = new BridgeEditText();
        // The view stays in the layout but shows nothing: transparent colors, no cursor, alpha
        // 0.01, no padding and a size of 1x1 pixel.
        editor.setBackgroundColor(Color.TRANSPARENT);
        editor.setTextColor(Color.TRANSPARENT);
        editor.setHintTextColor(Color.TRANSPARENT);
        editor.setCursorVisible(false);
        editor.setAlpha(0.01f);
        editor.setPadding(0, 0, 0, 0);
        editor.setSingleLine(true);
        editor.setVisibility(View.GONE);
        // FrameLayout params are required, because applyState repositions the editor only when it
        // finds this params type.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.leftMargin = 0;
        params.topMargin = 0;
        samp.addContentView(editor, params);
    }

    private void applyState(
            int type,
            int flags,
            int selectionStart,
            int selectionEnd,
            int maxLength,
            float left,
            float top,
            float height,
            String value,
            String hint) {
        // The finally block clears the flag even if a setter throws, so later IME edits are still
        // forwarded.
        applyingHostState = true;
        try {
            activeType = type;
            activeFlags = flags;
            // Input type, line mode and IME options are rewritten only when type or flags differ
            // from the cached values.
            if (type != appliedType || flags != appliedFlags) {
                editor.setInputType(inputTypeFor(type, flags));
                editor.setSingleLine(type != TYPE_MULTILINE);
                editor.setImeOptions(imeOptionsFor(type, flags));
                appliedType = type;
                appliedFlags = flags;
            }
            // A null hint is treated as empty and set only when its content changes.
            String hintValue = hint == null ? "" : hint;
            CharSequence currentHint = editor.getHint();
            if (currentHint == null || !hintValue.contentEquals(currentHint)) {
                editor.setHint(hintValue);
            }
            // The filter is replaced only when the limit changes. A limit of 0 removes all
            // filters.
            if (maxLength != appliedMaxLength) {
                if (maxLength > 0) {
                    editor.setFilters(new InputFilter[] { new CodePointLengthFilter(maxLength) });
                } else {
                    editor.setFilters(new InputFilter[0]);
                }
                appliedMaxLength = maxLength;
            }
            // setText runs only when the content differs, so an update that only moves the
            // selection keeps the current Editable and its spans.
            if (!value.contentEquals(editor.getText())) {
                editor.setText(value);
            }
            Editable text = editor.getText();
            // Host offsets are in code points, and offsets past the end clamp to the end of the
            // text.
            Selection.setSelection(
                    text,
                    codePointOffsetToUtf16(text, selectionStart),
                    codePointOffsetToUtf16(text, selectionEnd));

            ViewGroup.LayoutParams rawParams = editor.getLayoutParams();
            if (rawParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rawParams;
                // Moves the 1-pixel-wide editor to the host caret box. Example: top -3.6 rounds to
                // -4 and clamps to 0, and height 0.4 rounds to 0 and becomes 1.
                params.leftMargin = Math.max(0, Math.round(left));
                params.topMargin = Math.max(0, Math.round(top));
                params.width = 1;
                params.height = Math.max(1, Math.round(height));
                editor.setLayoutParams(params);
            }
        } finally {
            applyingHostState = false;
        }
    }

    private void requestKeyboard() {
        if (paused || editor == null || activeSurfaceId < 0) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) samp.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // restartInput makes the IME read the current EditorInfo again, so new type and option
            // settings take effect before the keyboard is shown.
            imm.restartInput(editor);
            imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Flags are ORed on top of every class. Example: TYPE_PASSWORD with FLAG_SENSITIVE gives
     * CLASS_TEXT, VARIATION_PASSWORD and NO_SUGGESTIONS.
     */
    private int inputTypeFor(int type, int flags) {
        int result;
        switch (type) {
            case TYPE_PASSWORD:
                result = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case TYPE_NUMERIC:
                result = InputType.TYPE_CLASS_NUMBER;
                break;
            case TYPE_DECIMAL:
                result = InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case TYPE_EMAIL:
                result = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case TYPE_URL:
                result = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case TYPE_PHONE:
                result = InputType.TYPE_CLASS_PHONE;
                break;
            case TYPE_MULTILINE:
                result = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case TYPE_TEXT:
            default:
                result = InputType.TYPE_CLASS_TEXT;
                break;
        }

        boolean autocorrect = (flags & FLAG_AUTOCORRECT) != 0;
        if (autocorrect) {
            result |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }
        if ((flags & FLAG_CAP_WORDS) != 0) {
            result |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }
        if ((flags & FLAG_CAP_SENTENCES) != 0) {
            result |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        if ((flags & FLAG_SENSITIVE) != 0) {
            result |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        return result;
    }

    private int imeOptionsFor(int type, int flags) {
        // Matches handleHardwareKey: a multiline field without submit keeps Enter for newlines,
        // and every other field offers Done.
        if (type == TYPE_MULTILINE && (flags & FLAG_SUBMIT_ON_ENTER) == 0) {
            return EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Example with "a😀b": offset 2 gives 3, offset 10 is clamped to 3 code points and gives 4, and
     * a negative offset gives 0.
     */
    private static int codePointOffsetToUtf16(CharSequence text, int codePointOffset) {
        if (codePointOffset <= 0) {
            return 0;
        }
        int codePointCount = Character.codePointCount(text, 0, text.length());
        return Character.offsetByCodePoints(text, 0, Math.min(codePointOffset, codePointCount));
    }

    /**
     * Offsets are clamped to the text first. In "a😀b", offset 3 gives 2, and offset 2, which falls
     * between the surrogate halves, also gives 2 because the lone high surrogate counts as one.
     */
    private static int utf16ToCodePointOffset(CharSequence text, int utf16Offset) {
        int clamped = Math.max(0, Math.min(utf16Offset, text.length()));
        return Character.codePointCount(text, 0, clamped);
    }
}
