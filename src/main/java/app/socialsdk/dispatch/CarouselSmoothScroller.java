/*
 * Smooth scroller whose mode decides both its behavior and the type of its target. Mode 0 casts
 * the target to CarouselLayoutManager and returns zero offsets and no scroll vector. Mode 1 casts
 * it to PagerSnapHelper and moves to that helper's snap position with a capped duration. Any other
 * mode keeps LinearSmoothScroller's behavior throughout.
 */
package app.socialsdk.dispatch;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselSmoothScroller extends LinearSmoothScroller {

    /**
     * Cast to CarouselLayoutManager in mode 0 and to PagerSnapHelper in mode 1, so an object of
     * the wrong type fails with ClassCastException.
     */
    public final java.lang.Object target;

    public final int mode;

    public CarouselSmoothScroller(java.lang.Object target, Context context, int mode) {
        super(context);
        this.target = target;
        this.mode = mode;
    }

    @Override // LinearSmoothScroller
    public final int calculateDxToMakeVisible(View view, int snapPreference) {
        // Mode 0 asks for no horizontal offset, and the getClass call throws if target is null.
        if (mode == 0) {
            ((CarouselLayoutManager) this.target).getClass();
            return 0;
        }
        return super.calculateDxToMakeVisible(view, snapPreference);
    }

    @Override // LinearSmoothScroller
    public final int calculateDyToMakeVisible(View view, int snapPreference) {
        // Mode 0 asks for no vertical offset, just as the horizontal method does.
        if (mode == 0) {
            ((CarouselLayoutManager) this.target).getClass();
            return 0;
        }
        return super.calculateDyToMakeVisible(view, snapPreference);
    }

    @Override // LinearSmoothScroller
    protected final float calculateSpeedPerPixel(DisplayMetrics metrics) {
        int currentMode = this.mode;
        if (currentMode != 1) {
            return super.calculateSpeedPerPixel(metrics);
        }
        // This is milliseconds per pixel; at 420 dpi it gives about 0.238, so 300 px take
        // ceil(71.4) = 72 ms.
        return 100f / metrics.densityDpi;
    }

    @Override // LinearSmoothScroller
    protected final int calculateTimeForScrolling(int distance) {
        int currentMode = this.mode;
        if (currentMode != 1) {
            return super.calculateTimeForScrolling(distance);
        }
        // Caps the time at 100 ms; 300 px at 420 dpi stays at 72 ms, while 600 px would take 143
        // ms and is cut to 100.
        return Math.min(100, super.calculateTimeForScrolling(distance));
    }

    @Override // LinearSmoothScroller
    public final PointF computeScrollVectorForPosition(int targetPosition) {
        // Returning null from mode 0 gives the scroller no direction to search in.
        if (mode == 0) {
            ((CarouselLayoutManager) this.target).getClass();
            return null;
        }
        return super.computeScrollVectorForPosition(targetPosition);
    }

    @Override // LinearSmoothScroller
    protected final void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
        int currentMode = this.mode;
        if (currentMode != 1) {
            super.onTargetFound(targetView, state, action);
            return;
        }

        PagerSnapHelper snapHelper = ((PagerSnapHelper) this.target);
        // Gets the distance, as [dx, dy], from the target view to the position where the snap
        // helper would settle it.
        int[] array = snapHelper.calculateDistanceToFinalSnap(getLayoutManager(), targetView);
        int dx = array[0];
        int dy = array[1];
        // The larger of the two axis distances decides how long the scroll takes.
        int max = Math.max(Math.abs(dx), Math.abs(dy));
        // Dividing by 0.3356 stretches the time; 72 ms becomes ceil(214.5) = 215 ms, and the 100
        // ms cap becomes 298 ms.
        int duration = ((int) Math.ceil(((double) this.calculateTimeForScrolling(max)) / 0.3356));
        // A zero distance gives a zero time, so the action is left as it was.
        if (duration > 0) {
            DecelerateInterpolator interpolator = this.mDecelerateInterpolator;
            action.update(dx, dy, duration, interpolator);
        }
    }
}
