package app.socialsdk.dispatch;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.recyclerview.widget.I;
import androidx.recyclerview.widget.L_2;
import androidx.recyclerview.widget.RecyclerView;

import app.font.ColorEvaluator;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Draws one line per entry in items, along the carousel's current axis.
 */
public final class CarouselDecoration extends I {

    public final Paint paint;

    public final List items;

    public CarouselDecoration() {
        super();
        this.paint = new Paint();
        this.items = Collections.unmodifiableList(new ArrayList()); // Empty immutable list
        paint.setStrokeWidth(5f);
        paint.setColor(-65281);
    }

    @Override // androidx.recyclerview.widget.I
    public final void c(Canvas canvas, RecyclerView recyclerView) {
        Paint linePaint = this.paint;
        // The stroke width is read from a dimension resource on every draw and replaces the 5 set
        // in the constructor.
        float strokeWidth = ((float) recyclerView.getResources().getDimension(2131100645));
        linePaint.setStrokeWidth(strokeWidth);
        Iterator iterator = this.items.iterator();
        while(iterator.hasNext()) {
            KeylineEntry keyline = (KeylineEntry) iterator.next();
            keyline.getClass();
            linePaint.setColor(ColorEvaluator.evaluate(-65281, -16776961, 0f));
            // This branch draws a vertical line at x = 0. For kind 0 it runs from 0 to o,
            // otherwise from G() to o minus D().
            if(((CarouselLayoutManager) recyclerView.getLayoutManager()).A0()) {
                CarouselOrientation topHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                int topEdge;
                switch (topHelper.kind) {
                    case 0:
                        topEdge = 0;
                        break;
                    default:
                        topEdge = topHelper.layoutManager.G();
                        break;
                }
                float top = ((float) topEdge);
                CarouselOrientation bottomHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                int bottomEdge;
                switch (bottomHelper.kind) {
                    case 0:
                        bottomEdge = bottomHelper.layoutManager.o;
                        break;
                    default: {
                        L_2 layoutManager = bottomHelper.layoutManager;
                        bottomEdge = layoutManager.o - layoutManager.D();
                        break;
                    }
                }
                float bottom = ((float) bottomEdge);
                canvas.drawLine(0f, top, 0f, bottom, linePaint);
                continue;
            }
            // This branch draws a horizontal line at y = 0. For kind 0 it runs from E() to n minus
            // F(), otherwise from 0 to n.
            CarouselOrientation leftHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
            int leftEdge;
            switch (leftHelper.kind) {
                case 0:
                    leftEdge = leftHelper.layoutManager.E();
                    break;
                default:
                    leftEdge = 0;
                    break;
            }
            float left = ((float) leftEdge);
            CarouselOrientation rightHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
            int rightEdge;
            switch (rightHelper.kind) {
                case 0: {
                    L_2 layoutManager = rightHelper.layoutManager;
                    rightEdge = layoutManager.n - layoutManager.F();
                    break;
                }
                default:
                    rightEdge = rightHelper.layoutManager.n;
                    break;
            }
            float right = ((float) rightEdge);
            canvas.drawLine(left, 0f, right, 0f, linePaint);
        }
    }
}
