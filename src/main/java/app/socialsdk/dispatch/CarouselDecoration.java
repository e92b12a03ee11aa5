/*
 * Draws a line over the RecyclerView for each entry of items, after the children are drawn, and
 * reads the carousel layout manager's orientation and padding on every draw. In a horizontal
 * carousel each line is vertical at x=0 and runs between the top and bottom padding. Otherwise
 * each line is horizontal at y=0 and runs between the left and right padding. The paint is shared
 * by all entries, and onDrawOver resets its width and color, so the constructor's settings only
 * last until the first draw.
 */
package app.socialsdk.dispatch;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CarouselDecoration extends RecyclerView.ItemDecoration {

    /**
     * Reused for every line drawn; onDrawOver overwrites its stroke width and its color on each
     * pass.
     */
    public final Paint paint;

    /**
     * Built empty and wrapped so it cannot be changed; onDrawOver draws one line per element, and
     * a null element throws NullPointerException at keyline.getClass().
     */
    public final List items;

    public CarouselDecoration() {
        super();
        this.paint = new Paint();
        this.items = Collections.unmodifiableList(new ArrayList()); // Empty immutable list
        paint.setStrokeWidth(5f);
        paint.setColor(-65281);
    }

    @Override // androidx.recyclerview.widget.I
    public final void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        Paint linePaint = this.paint;
        // getDimension returns the resource's size already converted to pixels for the current
        // density, and that value replaces the 5f set in the constructor.
        float strokeWidth = ((float) recyclerView.getResources().getDimension(2131100645));
        linePaint.setStrokeWidth(strokeWidth);
        Iterator iterator = this.items.iterator();
        while(iterator.hasNext()) {
            Object keyline = iterator.next();
            keyline.getClass();
            // A blend ratio of 0 returns the first color unchanged, so every line gets the same
            // color the constructor set.
            linePaint.setColor(ColorUtils.blendARGB(-65281, -16776961, 0f));
            // The layout manager is cast to CarouselLayoutManager on each call, so any other
            // manager fails with ClassCastException.
            if(((CarouselLayoutManager) recyclerView.getLayoutManager()).isHorizontal()) {
                CarouselLayoutManager topHelper = (CarouselLayoutManager) recyclerView.getLayoutManager();
                int topEdge;
                // Inside this branch isHorizontal is true, so the default arm runs and top is the
                // top padding.
                switch (topHelper.isHorizontal() ? 1 : 0) {
                    case 0:
                        topEdge = 0;
                        break;
                    default:
                        topEdge = topHelper.getPaddingTop();
                        break;
                }
                float top = ((float) topEdge);
                CarouselLayoutManager bottomHelper = (CarouselLayoutManager) recyclerView.getLayoutManager();
                int bottomEdge;
                // Bottom is the height minus the bottom padding; for example, a height of 600 with
                // a padding of 24 gives 576.
                switch (bottomHelper.isHorizontal() ? 1 : 0) {
                    case 0:
                        bottomEdge = bottomHelper.getHeight();
                        break;
                    default: {
                        RecyclerView.LayoutManager layoutManager = bottomHelper;
                        bottomEdge = layoutManager.getHeight() - layoutManager.getPaddingBottom();
                        break;
                    }
                }
                float bottom = ((float) bottomEdge);
                // Because x is fixed at 0, the line runs down the left edge, between the two
                // padded ends.
                canvas.drawLine(0f, top, 0f, bottom, linePaint);
                continue;
            }
            CarouselLayoutManager leftHelper = (CarouselLayoutManager) recyclerView.getLayoutManager();
            int leftEdge;
            // Here the carousel is vertical, so case 0 runs and left is the left padding.
            switch (leftHelper.isHorizontal() ? 1 : 0) {
                case 0:
                    leftEdge = leftHelper.getPaddingLeft();
                    break;
                default:
                    leftEdge = 0;
                    break;
            }
            float left = ((float) leftEdge);
            CarouselLayoutManager rightHelper = (CarouselLayoutManager) recyclerView.getLayoutManager();
            int rightEdge;
            switch (rightHelper.isHorizontal() ? 1 : 0) {
                case 0: {
                    RecyclerView.LayoutManager layoutManager = rightHelper;
                    rightEdge = layoutManager.getWidth() - layoutManager.getPaddingRight();
                    break;
                }
                default:
                    rightEdge = rightHelper.getWidth();
                    break;
            }
            float right = ((float) rightEdge);
            // Because y is fixed at 0, the line runs along the top edge; for example, a width of
            // 1080 with 16 px of padding on each side gives a line from 16 to 1064.
            canvas.drawLine(left, 0f, right, 0f, linePaint);
        }
    }
}
