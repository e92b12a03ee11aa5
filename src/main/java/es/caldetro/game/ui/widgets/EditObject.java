/*
 * An editing overlay is inflated over the activity and wired to native methods for mode, drag,
 * pick, save and exit. While shown, followObject runs on every animation frame: it fills frame
 * through ReadFrame and places the toolbar and three axis handles at those normalized points,
 * scaled to the root height. Drags on a handle, or on the surface near a handle's last placed
 * position, send deltas as fractions of the root size to AxisDrag with the current mode. When
 * Kind() is 3 the handles stay hidden and a short tap on the surface sends normalized coordinates
 * to Pick. The handle listeners and the surface listener share lastX and lastY.
 */
package es.caldetro.game.ui.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import es.caldetro.game.R;

public class EditObject {
    public native int Kind();

    public native boolean ReadFrame(float[] frame);

    public native void Pick(float x, float y);

    public native void SetMode(int mode);

    public native void Drag(int mode, int axis, float deltaY);

    public native void AxisDrag(int mode, int axis, float dx, float dy);

    public native void Click(int mode, boolean shift);

    public native void Save();

    public native void Exit();
    private final ConstraintLayout root;
    private final View surface;
    private final View toolbar;
    private final ImageButton move, rotate, scale;
    private final ImageButton[] axes = new ImageButton[3];
    // Filled by ReadFrame: normalized positions, [3..8] axis handles (x, y pairs), [9..10] toolbar anchor
    private final float[] frame = new float[14];

    /**
     * mode is 0, 1 or 2 and indexes the icon table in setMode; pointer and surfaceAxis use -1 for
     * "no active drag".
     */
    private int mode, pointer = -1, surfaceAxis = -1;
    private float lastX, lastY, downX, downY;
    /**
     * Set from Kind() == 3 in show; it hides the handles and toolbar and turns surface taps into
     * Pick calls.
     */
    private boolean selecting;

    /**
     * Changed only by show; showWithoutReset will display the overlay only while this is true.
     */
    public boolean visible;

    @SuppressLint("ClickableViewAccessibility")
    public EditObject(Activity act) {
        root = (ConstraintLayout) act.getLayoutInflater().inflate(R.layout.edit_model_layout, null);
        // Both -1 values are MATCH_PARENT, so the overlay covers the whole content area.
        act.addContentView(root, new ViewGroup.LayoutParams(-1, -1));
        surface = root.findViewById(R.id.edit_surface);
        toolbar = root.findViewById(R.id.edit_panel);
        move = root.findViewById(R.id.edit_move);
        rotate = root.findViewById(R.id.edit_rotate);
        scale = root.findViewById(R.id.edit_scale);
        axes[0] = root.findViewById(R.id.edit_axis_x);
        axes[1] = root.findViewById(R.id.edit_axis_y);
        axes[2] = root.findViewById(R.id.edit_axis_z);
        move.setOnClickListener(new EditObjectClickListener(this, 0));
        rotate.setOnClickListener(new EditObjectClickListener(this, 1));
        scale.setOnClickListener(new EditObjectClickListener(this, 2));
        root.findViewById(R.id.edit_exit).setOnClickListener(new EditObjectClickListener(this, 3));
        root.findViewById(R.id.edit_save).setOnClickListener(new EditObjectClickListener(this, 4));
        for (int a = 0; a < 3; a++) {
            // The loop variable is copied into an effectively final local so each lambda keeps its
            // own axis index.
            final int axis = a;
            axes[a].setOnTouchListener((v, e) -> {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only the pointer that started the gesture may drive the drag; pointer
                        // ids are never negative, so -1 matches no pointer.
                        pointer = e.getPointerId(0);
                        lastX = e.getRawX();
                        lastY = e.getRawY();
                        v.setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pointer == e.getPointerId(0) && e.getPointerCount() == 1) {
                            float x = e.getRawX(), y = e.getRawY();
                            // Deltas are fractions of the root size, so 54 px of travel on a 1080
                            // px wide root gives dx 0.05; the size check avoids infinite or NaN
                            // deltas before layout.
                            if (root.getWidth() > 0 && root.getHeight() > 0)
                                AxisDrag(mode, axis, (x - lastX) / root.getWidth(), (y - lastY) / root.getHeight());
                            lastX = x;
                            lastY = y;
                        }
                        break;
                    // A second finger ends the drag, and later moves are ignored because pointer
                    // no longer matches.
                    case MotionEvent.ACTION_POINTER_DOWN: pointer = -1; v.setPressed(false); break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Every event is consumed, so the handle receives the whole gesture;
                        // performClick runs on release.
                        pointer = -1; v.setPressed(false); v.performClick(); break;
                }
                return true;
            });
        }
        // With the surface not clickable, returning false on ACTION_DOWN lets a touch that misses
        // every handle reach the views below.
        surface.setClickable(false);
        surface.setOnTouchListener((v, e) -> {
            int m = e.getActionMasked();
            float dp = act.getResources().getDisplayMetrics().density;
            if (m == MotionEvent.ACTION_DOWN) {
                downX = e.getX(); downY = e.getY();
                lastX = e.getRawX(); lastY = e.getRawY();
                surfaceAxis = -1;
                // show clears frame[0], so hit-testing is skipped until followObject has filled
                // frame with a nonzero first value.
                if (!selecting && frame[0] != 0f) {
                    // The nearest handle within 24 dp wins. At density 2 the radius is 48 px, and
                    // a handle at (0.5, 0.5) on a 1000x2000 root sits at (500, 1000); a touch at
                    // (520, 1030) is about 36 px away and selects it.
                    double best = 24 * dp;
                    for (int a = 0; a < 3; a++) {
                        double d = Math.hypot(downX - frame[3 + a * 2] * root.getWidth(), downY - frame[4 + a * 2] * root.getHeight());
                        if (d < best) { best = d; surfaceAxis = a; }
                    }
                    if (surfaceAxis >= 0) axes[surfaceAxis].setPressed(true);
                }
                if (selecting || surfaceAxis >= 0) return true;
                return false;
            }
            if (m == MotionEvent.ACTION_MOVE) {
                // Raw screen coordinates are used, so the deltas do not depend on where the
                // surface itself is placed.
                if (surfaceAxis >= 0 && !selecting && e.getPointerCount() == 1) {
                    float x = e.getRawX(), y = e.getRawY();
                    if (root.getWidth() > 0 && root.getHeight() > 0)
                        AxisDrag(mode, surfaceAxis, (x - lastX) / root.getWidth(), (y - lastY) / root.getHeight());
                    lastX = x;
                    lastY = y;
                }
            } else if (m == MotionEvent.ACTION_UP || m == MotionEvent.ACTION_CANCEL || m == MotionEvent.ACTION_POINTER_DOWN) {
                // A release within 20 dp of the down point counts as a tap. The coordinates are
                // normalized to the surface view, not to the root.
                if (m == MotionEvent.ACTION_UP && selecting &&
                        Math.hypot(e.getX() - downX, e.getY() - downY) < 20 * dp && v.getWidth() > 0 && v.getHeight() > 0)
                    Pick(e.getX() / v.getWidth(), e.getY() / v.getHeight());
                if (surfaceAxis >= 0) axes[surfaceAxis].setPressed(false);
                surfaceAxis = -1;
                v.performClick();
            }
            return true;
        });
        show(false);
    }

    /**
     * Handlers of EditObjectClickListener: move, rotate and scale modes, then exit and save.
     */
    public static void onFirstButtonClick(EditObject editObject, View v) { editObject.setMode(0); }

    public static void onSecondButtonClick(EditObject editObject, View v) { editObject.setMode(1); }

    public static void onThirdButtonClick(EditObject editObject, View v) { editObject.setMode(2); }

    /**
     * Hiding through show(false) also stops the followObject loop and clears the drag state.
     */
    public static void onFourthButtonClick(EditObject editObject, View v) { editObject.Exit(); editObject.show(false); }

    public static void onFifthButtonClick(EditObject editObject, View v) { editObject.Save(); editObject.show(false); }

    /**
     * Showing resets drag state and mode to move; the handles and toolbar start invisible until
     * the first followObject pass places them, and the scale button appears only when Kind() is 1.
     */
    public void show(boolean s) {
        // Removing the pending runnable first keeps a single follow loop running, however often
        // this is called.
        root.removeCallbacks(followObject);
        visible = s;
        pointer = -1;
        surfaceAxis = -1;
        frame[0] = 0f;
        root.setVisibility(s ? View.VISIBLE : View.GONE);
        if (s) {
            int kind = Kind();
            selecting = kind == 3;
            scale.setVisibility(kind == 1 ? View.VISIBLE : View.GONE);
            toolbar.setVisibility(View.INVISIBLE);
            for (ImageButton a : axes) a.setVisibility(View.INVISIBLE);
            setMode(0);
            root.postOnAnimation(followObject);
        }
    }

    /**
     * Toggles display without touching mode, selection or frame, for example to hide the overlay
     * for a while and bring it back.
     */
    public void showWithoutReset(boolean s) {
        root.removeCallbacks(followObject);
        root.setVisibility(visible && s ? View.VISIBLE : View.GONE);
        if (visible && s) root.postOnAnimation(followObject);
    }

    /**
     * Re-posts itself on every frame and stops by returning early when the overlay is hidden or
     * visible is false.
     */
    private final Runnable followObject = new Runnable() {
        @Override
        public void run() {
            if (!visible || root.getVisibility() != View.VISIBLE) return;
            // The UI is sized against a 1080 dp reference: at density 2 and a root 1080 px tall,
            // gameWidth is 2160 and uiScale 0.5.
            float gameWidth = 1080f * root.getResources().getDisplayMetrics().density;
            float uiScale = root.getHeight() / gameWidth;
            // A top-left pivot makes the toolbar translation position its scaled top-left corner.
            toolbar.setPivotX(0f);
            toolbar.setPivotY(0f);
            toolbar.setScaleX(uiScale);
            toolbar.setScaleY(uiScale);
            // This local shadows the field; it is false while selecting or when ReadFrame returns
            // false.
            boolean visible = !selecting && ReadFrame(frame);
            toolbar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            for (int a = 0; a < 3; a++) {
                View axis = axes[a];
                axis.setScaleX(uiScale);
                axis.setScaleY(uiScale);
                axis.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                if (visible) {
                    // Handles keep their default centre pivot, so subtracting half the unscaled
                    // size centres each handle on its point.
                    axis.setTranslationX(frame[3 + a * 2] * root.getWidth() - axis.getWidth() / 2f);
                    axis.setTranslationY(frame[4 + a * 2] * root.getHeight() - axis.getHeight() / 2f);
                }
            }
            if (visible) {
                // The clamp uses the scaled size to keep the toolbar on screen: on a 1000 px root
                // with a 400 px toolbar at scale 0.5 the limit is 800, so anchor 0.9 (900 px)
                // becomes 800.
                toolbar.setTranslationX(Math.max(0f, Math.min(root.getWidth() - toolbar.getWidth() * uiScale, frame[9] * root.getWidth())));
                toolbar.setTranslationY(Math.max(0f, Math.min(root.getHeight() - toolbar.getHeight() * uiScale, frame[10] * root.getHeight())));
            }
            root.postOnAnimation(this);
        }
    };

    /**
     * m must be 0, 1 or 2, since it indexes icons; selection state, the native mode and the handle
     * icons change together.
     */
    private void setMode(int m) {
        mode = m;
        move.setSelected(mode == 0);
        rotate.setSelected(mode == 1);
        scale.setSelected(mode == 2);
        SetMode(mode);
        int[][] icons = {
                {R.drawable.edit_axis_move_x, R.drawable.edit_axis_move_y, R.drawable.edit_axis_move_z},
                {R.drawable.edit_axis_rotate_x, R.drawable.edit_axis_rotate_y, R.drawable.edit_axis_rotate_z},
                {R.drawable.edit_axis_scale_x, R.drawable.edit_axis_scale_y, R.drawable.edit_axis_scale_z}
        };
        for (int a = 0; a < 3; a++) axes[a].setImageResource(icons[mode][a]);
    }
}
