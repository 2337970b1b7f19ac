package com.obvavik.mansoursalmi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adjusts its number of columns to the width of the
 * {@link RecyclerView} it is attached to, so that the columns come close to the width the desired
 * span count would give across the whole screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference so this manager does not keep a detached RecyclerView alive. While it is
     * empty, computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    // The span count last set on this manager from outside: the desired one, which the computed
    // counts do not overwrite.
    protected int spanCount;

    /**
     *
     * @param context Current context.
     * @param spanCount The initial number of columns.
     */
    public ColumnGridLayoutManager (Context context, int spanCount) {
        // GridLayoutManager's constructor calls setSpanCount. The spanCount field has no
        // initializer, so the value stored during super() is kept.
        super(context, spanCount);
    }

    /**
     * Determine the number of columns to show based on the given span count and the width of the
     * attached RecyclerView.
     * @param spanCount The desired number of columns across the whole screen.
     * @return The number of columns whose width comes as close as possible to the screen width
     *         divided by the desired span count.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv  = recyclerRef.get();
        if (rv == null) return spanCount;

        if (rv.getWidth() == 0) {
            // Recompute once the RecyclerView has been laid out and has a width.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return spanCount;
        }

        Context ctx = rv.getContext();
        if (DisplayUtils.isLargeScreen(ctx)) {
            int viewWidth = rv.getWidth();
            // spanCount must be at least 1, or this divides by zero.
            int targetColumnWidth = DisplayUtils.getScreenWidth(ctx) / spanCount;
            int bestDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;
            int newSpanCount = spanCount;
            // Tries spanCount to spanCount + 8 columns, never fewer than spanCount. With a screen
            // width of 1200 and spanCount 3, the target is 400. For a view width of 1600, 3
            // columns give 533 (delta 133) and 4 give 400 (delta 0). 5 columns give 320, where the
            // delta of 80 rises again, so the result is 4.
            for (int i = 0; i < 9; i++) {
                int columns = spanCount + i;
                int childSize = viewWidth / columns;
                int delta = Math.abs(childSize - targetColumnWidth);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    newSpanCount = columns;
                } else if (delta > previousDelta) {
                    // delta is increasing, so we're not going to find
                    // a better match. Break early.
                    break;
                }
                previousDelta = delta;
            }
            return newSpanCount;
        }
        else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // This starts from the desired count, so a reattach computes the same columns again.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener was added in API level 16
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself, so each registration recomputes only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // spanCount here is the outer manager's field, the desired count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }
}
