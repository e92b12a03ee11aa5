/*
 * Watches a view's layout bounds and, when any edge moves, posts a task that tells the carousel
 * layout manager its item sizes changed.
 */
package app.socialsdk.dispatch;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselLayoutListener implements View.OnLayoutChangeListener {

    public final CarouselLayoutManager layoutManager;

    public CarouselLayoutListener(CarouselLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onLayoutChange(
            View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Post an update to the layout manager when the view bounds changed
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            view.post(
                    new DeferredTask(0, layoutManager));
        }
    }
}
