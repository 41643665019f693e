/*
 * Chooses the column count for a grid list of items. On tablets it may widen the count to fit the
 * list's actual width, and other devices keep the requested count. The base count is stored by
 * setSpanCount and reused each time the list attaches to a window. If the list has not been
 * measured yet, a one-shot layout listener redoes the calculation once a width is known.
 * Recomputed counts go straight to the superclass, so the stored base count is never replaced by a
 * derived one.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last count passed to setSpanCount, and each recompute starts from it. Recomputed
     * counts go to the superclass, so this stays the base count.
     */
    protected int spanCount;
    /**
     * Held weakly so this manager does not keep a detached list alive. It is empty before
     * attachment and again after detachment, and while empty computeSpanCount returns its input
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * currentSpanCount must be positive, because it divides the screen width. The target item
     * width is the screen width split into currentSpanCount columns. The loop then tries
     * currentSpanCount, currentSpanCount+1 and so on, and keeps the first count before the error
     * starts rising. A tie neither wins nor stops the search.
     */
    protected final int computeSpanCount(int currentSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return (currentSpanCount);
        }

        // A width of zero means the list is not laid out yet. Each such call adds one more
        // listener, and each listener removes itself after its first run.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(recyclerView)
            );
            return (currentSpanCount);
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            int width = recyclerView.getWidth();
            int desiredWidth = ScreenUtils.getScreenWidth(context) / currentSpanCount;

            // Try up to 9 larger column counts and keep the one whose item width is closest to the desired width.
            int divisorKept = currentSpanCount;
            int error = Integer.MAX_VALUE;
            int lastError = Integer.MAX_VALUE;

            // Example: base count 2, screen width 800 and list width 1600 give a desired width of
            // 400. The trials give errors of 400 at 2 columns, 133 at 3, 0 at 4 and 80 at 5, so
            // the loop stops at 5 and returns 4.
            for (int i = 0; i < 9; i++) {
                int divisor = currentSpanCount + i;
                int itemWidth = width / divisor;
                lastError = error;
                error = Math.abs(itemWidth - desiredWidth);

                if (error < lastError) {

                    divisorKept = divisor;
                } else if (error > lastError) {
                    break;
                }
            }
            return divisorKept;
        } else {
            return currentSpanCount;

        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // Recomputes from the stored base count, not from the superclass's current count. Repeated
        // attaches therefore do not keep growing the count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Stored after the superclass call, so later recomputes start from this value.
        this.spanCount = spanCount;
    }

    /**
     * Runs once after the next global layout, when the list has a width, and applies a count
     * derived from the base count.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener-removal method was renamed at API 16, so older devices need the old
            // name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass directly, because the overridden setSpanCount would overwrite
            // the base count with this derived value.
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(spanCount)
            );
        }
    }


}
