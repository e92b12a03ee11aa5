package app.socialsdk.dispatch;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.W_2;
import androidx.recyclerview.widget.x_2;
import androidx.recyclerview.widget.z_2;

import com.google.android.material.carousel.CarouselLayoutManager;

/**
 * mode 0 expects a CarouselLayoutManager target and mode 1 expects a snap-helper target. Any other
 * mode keeps the base scroller behavior throughout.
 */
public final class CarouselSmoothScroller extends x_2 {

    public final java.lang.Object target;

    public final int mode;

    public CarouselSmoothScroller(java.lang.Object target, Context context, int mode) {
        super(context);
        this.target = target;
        this.mode = mode;
    }

    @Override // androidx.recyclerview.widget.x_2
    public final int b(View view, int snapPreference) {
        // In mode 0 the scroller adds no snap offset of its own.
        if (mode == 0) {
            ((CarouselLayoutManager) this.target).getClass();
            return 0;
        }
        return super.b(view, snapPreference);
    }

    @Override // androidx.recyclerview.widget.x_2
    public final int c(View view, int snapPreference) {
        if (mode == 0) {
            ((CarouselLayoutManager) this.target).getClass();
            return 0;
        }
        return super.c(view, snapPreference);
    }

    @Override // androidx.recyclerview.widget.x_2
    public final float d(DisplayMetrics metrics) {
        int currentMode = this.mode;
        if (currentMode != 1) {
            return super.d(metrics);
        }
        // Returns 100 divided by densityDpi, for example 0.25 at 400 dpi.
        return 100f / metrics.densityDpi;
    }

    @Override // androidx.recyclerview.widget.x_2
    public final int e(int distance) {
        int currentMode = this.mode;
        if (currentMode != 1) {
            return super.e(distance);
        }
        // Mode 1 caps this value at 100.
        return Math.min(100, super.e(distance));
    }

    @Override // androidx.recyclerview.widget.x_2
    public final PointF f(int targetPosition) {
        if (mode == 0) {
            ((CarouselLayoutManager) this.target).getClass();
            return null;
        }
        return super.f(targetPosition);
    }

    @Override // androidx.recyclerview.widget.x_2
    public final void h(View targetView, W_2 action) {
        int currentMode = this.mode;
        if (currentMode != 1) {
            super.h(targetView, action);
            return;
        }

        z_2 snapHelper = ((z_2) this.target);
        int[] array = snapHelper.a(snapHelper.a.getLayoutManager(), targetView);
        int dx = array[0];
        int dy = array[1];
        int max = Math.max(Math.abs(dx), Math.abs(dy));
        int duration = ((int) Math.ceil(((double) this.e(max)) / 0.3356));
        if (duration > 0) {
            DecelerateInterpolator interpolator = this.i;
            action.a = dx;
            action.b = dy;
            action.c = duration;
            action.e = interpolator;
            action.f = true;
        }
    }
}
