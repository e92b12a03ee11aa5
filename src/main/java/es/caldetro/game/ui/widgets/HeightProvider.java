package es.caldetro.game.ui.widgets;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.dispatch.DispatchTask;

/**
 * Measures the soft keyboard over the fullscreen game window. An invisible, zero-width popup that
 * resizes with the keyboard is laid over the given view; each layout of the popup reports the
 * status bar height (top of the visible frame) and the keyboard height (how far the visible frame's
 * bottom is above the tallest one seen).
 */
public class HeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface Listener {
        void onHeightChanged(int statusBarHeight, int keyboardHeight);
    }

    private final View rootView;
    private final Rect frame = new Rect();
    private Listener listener;
    private int heightMax;

    public HeightProvider(Activity activity) {
        super(activity);
        rootView = new View(activity);
        setContentView(rootView);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /**
     * Lays the popup over parent once parent is attached. Calling it again while the popup shows
     * does nothing.
     */
    public HeightProvider init(View parent) {
        if (!isShowing())
            parent.post(new DispatchTask(this, 14, parent));
        return this;
    }

    public HeightProvider setHeightListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public static void updateHeight(HeightProvider provider, View parent) {
        if (!provider.isShowing() && parent.getWindowToken() != null)
            provider.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    @Override
    public void onGlobalLayout() {
        rootView.getWindowVisibleDisplayFrame(frame);
        if (frame.bottom > heightMax)
            heightMax = frame.bottom;
        if (listener != null)
            listener.onHeightChanged(frame.top, heightMax - frame.bottom);
    }
}
